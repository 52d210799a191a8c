/*
 * Dialog that previews a share message and, on the button, sends subject and text to a system
 * chooser as a plain-text ACTION_SEND intent. displayInfo replaces a null subject or body with
 * string resources, the default body embedding the app's store link. The text sent is built on
 * each tap from the body, the user's optional note and a shared-from footer.
 */
package com.bribeno.farmacopedialib.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.fragments.FarmacopediaFragment;

public class ShareDialog extends FarmacopediaDialog {
    TextView txtMessage;
    EditText txtDescription;
    Button btnShare;

    String subject;
    String body;

    private Context context;

    public ShareDialog(Context context, FarmacopediaFragment fragment, FragmentManager fm, String subject, String body) {
        super(context, fm);

        this.context = context;

        this.subject = subject;
        this.body = body;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);

        setTitle(R.string.share);

        getViews();

        setButtonEvents();

        displayInfo();
    }

    private void getViews()
    {
        txtMessage = findViewById(R.id.txtMessage);
        txtDescription = findViewById(R.id.txtDescription);
        btnShare = findViewById(R.id.btnShare);
    }

    private void setButtonEvents()
    {
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnShare_OnClick(v);
            }
        });
    }

    /**
     * Defaults are filled in onCreate after getViews, so the click handler later reads the final
     * subject and body.
     */
    private void displayInfo()
    {
        if (subject == null) {
            subject = context.getString(R.string.share_subject);
        }

        if (body == null) {
            body = String.format(context.getString(R.string.share_body_install_app), buildLink());
        }

        if (txtMessage != null) {
            // The preview joins subject and body with " - " and leaves out the note and footer.
            txtMessage.setText(subject + " - " + body);
        }
    }

    public void btnShare_OnClick(View view) {
        // concatBody leaves body as it is, so each tap shares the note and footer once.
        String text = concatBody();

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(i, context.getString(R.string.share)));

    }

    /**
     * Body "B" with note "hi" gives "B\nhi\n\n" plus the footer; an empty note adds no line.
     */
    private String concatBody()
    {
        String text = body;
        if (txtDescription != null && !txtDescription.getText().toString().equals("")) {
            text += "\n" + txtDescription.getText();
        }

        return text + "\n\n" + getSharedFrom();
    }

    private String buildLink()
    {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * Formats the shared_from resource with the app name and the same store URL that buildLink
     * derives from the package name.
     */
    private String getSharedFrom()
    {
        String storeLink = "https://play.google.com/store/apps/details?id=" + context.getPackageName();

        return String.format(context.getString(R.string.shared_from),
                context.getString(R.string.app_name),
                storeLink
        );
    }
}
