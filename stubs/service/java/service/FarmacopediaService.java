/*
 * Reemplazo, escrito para este proyecto, del servicio web XML de la app (el servicio real no se
 * puede obtener). Sirve las 25 rutas <service_url>/xml/<name>/... a partir del archivo de datos
 * stubs/service/data/farmacopedia.xml, y las imagenes /images/<kind>/<id>.png como PNG de un color.
 *
 * Replacement, written for this project, of the app's XML web service (the real service can't be
 * had). It serves the 25 paths <service_url>/xml/<name>/... from the data file
 * stubs/service/data/farmacopedia.xml, and the images /images/<kind>/<id>.png as solid-colour PNGs.
 *
 * Run from the project root: java stubs/service/java/service/FarmacopediaService.java [port]
 * (default 8765, localhost only). Tests start it in-process with FarmacopediaService.start(port).
 */
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class FarmacopediaService {

    static final String DATA_FILE = "stubs/service/data/farmacopedia.xml";
    static final int DEFAULT_PORT = 8765;
    // Color de relleno por tipo de imagen / placeholder colour per image kind
    static final Map<String, Integer> COLORS = Map.of("lab", 0x336699, "act", 0x2E8B57, "pat", 0xB22222,
            "ter", 0xE08A1E, "news", 0x7B4FA0);

    static final Pattern ALL_BY_LETTER = Pattern.compile("(med|act|lab|pat|ter)_get_allByLetter");
    static final Pattern SEARCH = Pattern.compile("search_(med|act|lab|pat|ter)");
    static final Pattern ONE_BY_ID = Pattern.compile("(med|act|lab|pat|ter)_get_oneById");
    static final Pattern MED_BY = Pattern.compile("med_get_allBy(Lab|Act|Pat|Ter)Id");
    static final Pattern BY_MED = Pattern.compile("(act|pat|ter)_get_allByMedId");

    // kind (med, act, lab, pat, ter, int, news) -> id -> fields / tipo -> id -> campos
    final Map<String, Map<String, Map<String, String>>> data = new HashMap<>();
    String base;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Farmacopedia service replacement on http://localhost:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        FarmacopediaService service = new FarmacopediaService();
        service.load();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        service.base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    // Carga el archivo de datos; <series> genera productos / loads the data file; <series> makes products
    void load() throws IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new java.io.File(DATA_FILE)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("cannot read " + DATA_FILE, e);
        }
        for (Element e : children(root)) {
            if (e.getTagName().equals("series")) {
                expandSeries(e);
            } else {
                put(e.getTagName(), fields(e));
            }
        }
    }

    // Producto i: nombre = prefijo + sufijo + dosis, laboratorio y variante en ciclo
    // Product i: name = prefix + suffix + dose, lab and variant taken in turn
    void expandSeries(Element s) {
        String[] prefixes = s.getAttribute("prefixes").split(",");
        String[] suffixes = s.getAttribute("suffixes").split(",");
        String[] labs = s.getAttribute("lab").split(",");
        List<Element> variants = children(s);
        int firstId = Integer.parseInt(s.getAttribute("firstId"));
        for (int i = 0; i < prefixes.length * suffixes.length; i++) {
            Map<String, String> f = fields(variants.get(i % variants.size()));
            f.put("id", String.valueOf(firstId + i));
            f.put("nombre", prefixes[i / suffixes.length] + suffixes[i % suffixes.length] + " " + f.get("dosis"));
            f.put("lab", labs[i % labs.length]);
            put("med", f);
        }
    }

    void put(String kind, Map<String, String> f) {
        data.computeIfAbsent(kind, k -> new LinkedHashMap<>()).put(f.get("id"), f);
    }

    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }

    // Atributos y texto de los hijos / attributes and child element texts
    static Map<String, String> fields(Element e) {
        Map<String, String> f = new HashMap<>();
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            f.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue().trim());
        }
        for (Element c : children(e)) {
            f.put(c.getTagName(), c.getTextContent().trim());
        }
        return f;
    }

    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            // La ruta puede empezar con "//" (URI la lee como autoridad), se usa el texto crudo
            // The path may start with "//" (URI reads that as an authority), so use the raw text
            String raw = ex.getRequestURI().toString().split("[?#]", 2)[0].replaceFirst("^/+", "");
            List<String> seg = new ArrayList<>();
            for (String s : raw.split("/", -1)) seg.add(decode(s));
            byte[] body = null;
            String type = "text/xml; charset=utf-8";
            if (seg.size() >= 2 && seg.get(0).equals("xml")) {
                body = xml(seg.get(1), seg.subList(2, seg.size())).getBytes(StandardCharsets.UTF_8);
            } else if (seg.size() == 3 && seg.get(0).equals("images") && COLORS.containsKey(seg.get(1))
                    && seg.get(2).endsWith(".png")
                    && table(seg.get(1)).containsKey(seg.get(2).substring(0, seg.get(2).length() - 4))) {
                body = png(COLORS.get(seg.get(1)));
                type = "image/png";
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
    }

    // %XX en UTF-8, "+" como espacio; bytes crudos no ASCII tambien como UTF-8
    // %XX as UTF-8, "+" as space; raw non-ASCII bytes (read as ISO-8859-1) also as UTF-8
    static String decode(String s) {
        byte[] in = s.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(in[i] == '+' ? ' ' : in[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // Sin acentos y en minusculas / accents folded, lower case
    static String fold(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
    }

    static List<String> ids(String list) {
        return list == null || list.isEmpty() ? List.of() : Arrays.asList(list.split(","));
    }

    String xml(String name, List<String> a) {
        List<Map<String, String>> rows = List.of();
        String kind = "";
        int n = a.size();
        Matcher m;
        try {
            if ((m = ALL_BY_LETTER.matcher(name)).matches() && n == 3) {
                kind = m.group(1);
                String letter = fold(a.get(0));
                rows = page(select(kind, f -> fold(f.get("nombre")).startsWith(letter)), a.get(1), a.get(2));
            } else if ((m = SEARCH.matcher(name)).matches() && n == 3) {
                kind = m.group(1);
                String query = fold(a.get(0));
                rows = page(select(kind, f -> fold(f.get("nombre")).contains(query)), a.get(1), a.get(2));
            } else if ((m = ONE_BY_ID.matcher(name)).matches() && n == 1) {
                kind = m.group(1);
                rows = select(kind, f -> f.get("id").equals(a.get(0)));
            } else if ((m = MED_BY.matcher(name)).matches() && n == 3) {
                kind = "med";
                String rel = m.group(1).toLowerCase(Locale.ROOT);
                rows = page(select(kind, f -> ids(f.get(rel)).contains(a.get(0))), a.get(1), a.get(2));
            } else if ((m = BY_MED.matcher(name)).matches() && n == 3) {
                kind = m.group(1);
                List<String> related = ids(table("med").getOrDefault(a.get(0), Map.of()).get(kind));
                rows = page(select(kind, f -> related.contains(f.get("id"))), a.get(1), a.get(2));
            } else if (name.equals("int_get_allByActId") && n == 3) {
                kind = "int";
                rows = page(interactions(a.get(0)), a.get(1), a.get(2));
            } else if (name.equals("get_news") && n == 1) {
                kind = "news";
                rows = news(a.get(0));
            } else if (name.equals("news_get_important") && n == 0) {
                kind = "important";
                rows = table("news").values().stream().filter(f -> "true".equals(f.get("important")))
                        .sorted(Comparator.comparing((Map<String, String> f) -> Integer.valueOf(f.get("id"))).reversed())
                        .collect(Collectors.toList());
            }
        } catch (NumberFormatException e) {
            rows = List.of();
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (rows.isEmpty()) return sb.append("<table/>\n").toString();
        sb.append("<table>\n");
        for (Map<String, String> f : rows) {
            sb.append("  <row>\n");
            String[] row = row(kind, f);
            for (int i = 0; i < row.length; i += 2) {
                String value = row[i + 1] == null ? "" : row[i + 1].replace("{base}", base);
                sb.append("    <").append(row[i]);
                sb.append(value.isEmpty() ? "/>\n" : ">" + escape(value) + "</" + row[i] + ">\n");
            }
            sb.append("  </row>\n");
        }
        return sb.append("</table>\n").toString();
    }

    Map<String, Map<String, String>> table(String kind) {
        return data.getOrDefault(kind, Map.of());
    }

    // Filas que cumplen, ordenadas por nombre / matching rows, ordered by name
    List<Map<String, String>> select(String kind, Predicate<Map<String, String>> test) {
        return table(kind).values().stream().filter(test)
                .sorted(Comparator.comparing((Map<String, String> f) -> fold(f.get("nombre")))
                        .thenComparing(f -> Integer.valueOf(f.get("id"))))
                .collect(Collectors.toList());
    }

    // start = filas ya mostradas, max = tamano de pagina / start = rows already shown, max = page size
    static List<Map<String, String>> page(List<Map<String, String>> rows, String start, String max) {
        int from = Math.min(Math.max(Integer.parseInt(start), 0), rows.size());
        int to = Math.min(from + Math.max(Integer.parseInt(max), 0), rows.size());
        return rows.subList(from, to);
    }

    // Interacciones del principio activo, vistas desde el: paOri = el, nombre = el otro
    // A drug's interactions seen from it: paOri = this drug, nombre = the other one
    List<Map<String, String>> interactions(String drugId) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> f : table("int").values()) {
            String other = f.get("a").equals(drugId) ? f.get("b") : f.get("b").equals(drugId) ? f.get("a") : null;
            if (other != null && table("act").containsKey(drugId) && table("act").containsKey(other)) {
                Map<String, String> v = new HashMap<>(f);
                v.put("paOri", table("act").get(drugId).get("nombre"));
                v.put("nombre", table("act").get(other).get("nombre"));
                v.put("other", other);
                rows.add(v);
            }
        }
        rows.sort(Comparator.comparing((Map<String, String> f) -> fold(f.get("nombre")))
                .thenComparing(f -> Integer.valueOf(f.get("id"))));
        return rows;
    }

    // Noticias del idioma (o todas si no hay), la mas nueva primero
    // News of the language (or all if it has none), newest first
    List<Map<String, String>> news(String language) {
        List<Map<String, String>> rows = table("news").values().stream()
                .filter(f -> f.get("lang").equalsIgnoreCase(language)).collect(Collectors.toList());
        if (rows.isEmpty()) rows = new ArrayList<>(table("news").values());
        rows.sort(Comparator.comparing((Map<String, String> f) -> f.get("date"))
                .thenComparing(f -> Integer.valueOf(f.get("id"))).reversed());
        return rows;
    }

    String image(String kind, String id) {
        return id == null || id.isEmpty() ? "" : base + "/images/" + kind + "/" + id + ".png";
    }

    String link(String kind, String id) {
        return base + "/" + kind + "/" + id;
    }

    // Nombres de los ids separados por "|" / names of the ids joined with "|"
    String names(String kind, String list) {
        return ids(list).stream().filter(table(kind)::containsKey).map(id -> table(kind).get(id).get("nombre"))
                .collect(Collectors.joining("|"));
    }

    // Campos de la fila en el orden que leen los parsers / row fields in the parsers' order
    String[] row(String kind, Map<String, String> f) {
        String id = f.get("id");
        switch (kind) {
            case "med":
                return new String[] {"id", id, "nombre", f.get("nombre"), "presentacion", f.get("presentacion"),
                        "detalle", f.get("detalle"), "laboratorio", names("lab", f.get("lab")),
                        "laboratorioId", f.get("lab"), "principiosactivos", names("act", f.get("act")),
                        "patologias", names("pat", f.get("pat")), "clasificacionesterapeuticas", names("ter", f.get("ter")),
                        "logo", image("lab", f.get("lab")), "link", link(kind, id)};
            case "lab":
                return new String[] {"id", id, "nombre", f.get("nombre"), "direccion", f.get("direccion"),
                        "email", f.get("email"), "telefono", f.get("telefono"), "web", f.get("web"),
                        "detalle", f.get("detalle"), "geo", f.get("geo"), "logo", image(kind, id), "link", link(kind, id)};
            case "int":
                return new String[] {"id", id, "paOri", f.get("paOri"), "nombre", f.get("nombre"),
                        "interaccion", f.get("interaccion"), "image", image("act", f.get("other"))};
            case "news":
                return new String[] {"id", id, "title", f.get("title"), "content", f.get("content")};
            case "important":
                return new String[] {"id", id};
            default:
                return new String[] {"id", id, "nombre", f.get("nombre"), "detalle", f.get("detalle"),
                        "image", image(kind, id), "link", link(kind, id)};
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // PNG de 48x48 de un solo color / 48x48 solid-colour PNG
    static byte[] png(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
