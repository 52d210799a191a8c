package com.bribeno.farmacopedialib.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.cceriani.appcommonlib.utils.Utils;
import com.bribeno.farmacopedialib.R;
import com.bribeno.farmacopedialib.dbhelpers.FavoritesHelper;
import com.bribeno.farmacopedialib.dialogs.ShareDialog;
import com.bribeno.farmacopedialib.entries.ProductEntry;
import com.bribeno.farmacopedialib.pageradapter.ProductCollectionPagerAdapter;
import com.bribeno.farmacopedialib.utils.Alert;
import com.bribeno.farmacopedialib.utils.CLog;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/** 
 * Fragment que handler el component ViewPager per Products
 */
public class ProductPagerFragment extends FarmacopediaPagerFragment
        implements ProductInfoFragment.OnProductInfoFragmentClickListener,
        ProductLabFragment.OnProductLabFragmentSelectedListener,
        ProductDrugsFragment.OnProductDrugsFragmentSelectedListener,
        ProductPathologiesFragment.OnProductPathologiesFragmentSelectedListener,
        ProductTherapeuticClassificationsFragment.OnProductTherapeuticClassificationsFragmentSelectedListener
{
    // Interface que implementarà l'Activity
	OnProductPagerFragmentListener mCallback;

    // Keys per al SavedInstanceState
	final String SAVED_STATE_KEY_PRODUCT_ID = "ProductPagerFragmentProductIdKey";
	final String SAVED_STATE_KEY_FAVORITE_ID = "ProductPagerFragmentFavoriteIdKey";
	/**
	 * The doubled underscore keeps this key apart from the one above: favoriteId holds the product
	 * id of the favorite, favorite_ID holds the row id in the favorites store.
	 */
	final String SAVED_STATE_KEY_FAVORITE__ID = "ProductPagerFragmentFavorite_IDKey";
	final String SAVED_STATE_KEY_ENTRY_LIST = "ProductPagerFragmentEntryListKey";
	
	// Id del producte u obtingut d'el mostrat
	String productId;
	// El id i el _id del producte-favorit mostrat
	String favoriteId;
	String favorite_ID;
	// Si la llista de favorits està plena
	boolean favoritesFull;
    // Si el fragment ha estat reutilitzat (ha cridat al mètode reload)
	boolean reloaded;
	
	// Views
	View toolbar;
	ImageView imgHeaderIcon;
	ImageButton ibtShare;
	ImageButton ibtAddFavorites;
	ImageButton ibtRemoveFavorites;
	ViewPager mViewPager;
	TabLayout tabLayout;
	
	ProductCollectionPagerAdapter productCollectionPagerAdapter;
	
	// Llista de Products que representa el resultat de la consulta
 	ArrayList<ProductEntry> entries = null;
	
	// Icones de les pestanyes, en l'ordre de les pàgines
	private int[] tabIcons = new int[]{R.drawable.tab_product_selector, R.drawable.tab_drug_selector, R.drawable.tab_lab_selector,
			R.drawable.tab_pathology_selector, R.drawable.tab_therapeutic_selector};
	
    /** 
     * Listener que implementarà l'Activity associada
     */
    public interface OnProductPagerFragmentListener {
        /**
         * Cridat quan es selecciona un producte del llistat, per obtenir-ne les dades relacionades
         * @param idProduct id d'el producte seleccionat
         */
        void onProductSelected(String idProduct);
        
        /**
         * Cridat quan es selecciona un Drug del llistat, per obtenir-ne les dades relacionades
         * @param idDrug id del Drug seleccionat
         */
        void onDrugSelected(String idDrug);
        
        /**
         * Cridat quan es selecciona una TherapeuticClassification del llistat, per obtenir-ne les dades relacionades
         * @param idTherapeuticClassification id de la TherapeuticClassification seleccionada
         */
        void onTherapeuticClassificationSelected(String idTherapeuticClassification);
        
        /**
         * Cridat quan es selecciona una Pathology del llistat, per obtenir-ne les dades relacionades
         * @param idPathology id de la Pathology seleccionada
         */
        void onPathologySelected(String idPathology);
        
        /**
         * Cridat quan es selecciona un Lab del llistat, per obtenir-ne les dades relacionades
         * @param idLab id d'el laboratori seleccionat
         */
        void onLabSelected(String idLab);
        
        /**
         * Cridat quan l'usuari seleccion el botó del Mapa
         */
        void onMapClick(String labName, String labAddress, String geoLat, String geoLong);
        
        /**
         * Cridat al añadir un producte als favorits
         */
        void onFavoriteAdded();

        /**
         * Cridat quan s'elimina un producte dels favorits
         */
        void onFavoriteRemoved();
    }
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
            // The activity is kept as the listener and is also cast to Context and to activity
            // types elsewhere, so it must implement this interface and extend AppCompatActivity.
            mCallback = (OnProductPagerFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnProductPagerFragmentListener");
        }
	}

    /** 
     * Crea una nova instància del Fragment
     * @param productId String - id del producte a obtenir
     * @param favoriteId String - id del producte si està a favorits
    */
    public static ProductPagerFragment newInstance(String productId, String favoriteId) {
    	// State is set in fields, not arguments, so after process death the ids come back only
    	// from onSaveInstanceState.
    	ProductPagerFragment pagerFragment = new ProductPagerFragment();
    	pagerFragment.productId = productId;
    	pagerFragment.favoriteId = favoriteId;
    	pagerFragment.favoritesFull = false;
        pagerFragment.reloaded = false;
    	
    	CLog.v(pagerFragment.DEBUG_TAG, "fragment newInstance");
        return pagerFragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The cast requires the attached activity to be an AppCompatActivity; onAttach only checks
		// the listener interface.
		super.onCreate(savedInstanceState, ((AppCompatActivity)mCallback).getSupportFragmentManager());
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		me = inflater.inflate(R.layout.fragment_tabs, container, false);
		
    	CLog.v(DEBUG_TAG, "ProductPagerFragment on create view");
    	
		// The toolbar starts hidden until entries are set, so share and favorite buttons are not
		// reachable without data.
		toolbar = insertToolbar(getToolbarContainerView(), R.layout.toolbar_product, inflater);
		
		configureToolbarVisibility();
		
		return me;

    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
    	CLog.v(DEBUG_TAG, "ProductPagerFragment on activity created");
    	
		getViews();
		
		setButtonEvents(); 
		
		// Obtenció de l'espai disponible per Favorits
		getFavoritesFull();

		// Si no ha estat reutilitzat
		if (!reloaded) {
			// Si hi ha savedInstanceState - Obtenció d'-productId y result (entries)
			restoreInstanceState(savedInstanceState);
			
			// Entries restored from the bundle are kept; otherwise they arrive later through
			// setEntries.
			if (entries == null)	{
				CLog.v(DEBUG_TAG, "saved position - handle intent");
				handleIntent();
			} else {
		    	CLog.v(DEBUG_TAG, "saved position - populate list view");
			}
		} else {
			handleIntent();
		}

		// Must run after getViews, since it toggles the two favorite buttons.
		configureFavorites();
		
		configurePager();
		
		CLog.v(DEBUG_TAG, "fragment onActivityCreated");
	}
	
	private void configurePager() {
		productCollectionPagerAdapter = new ProductCollectionPagerAdapter((Context)mCallback, ((FragmentActivity)mCallback).getSupportFragmentManager(), productId, favoriteId);
		
		mViewPager = me.findViewById(R.id.pager);
		mViewPager.setAdapter(productCollectionPagerAdapter);
		
		tabLayout = me.findViewById(R.id.tabs);
		
		tabLayout.setupWithViewPager(mViewPager);

		setupTabIcons();
	}

	private void setupTabIcons() {
		// Exactly five tabs are expected; with fewer pages getTabAt returns null and this throws.
		tabLayout.getTabAt(0).setIcon(tabIcons[0]);
		tabLayout.getTabAt(1).setIcon(tabIcons[1]);
		tabLayout.getTabAt(2).setIcon(tabIcons[2]);
		tabLayout.getTabAt(3).setIcon(tabIcons[3]);
		tabLayout.getTabAt(4).setIcon(tabIcons[4]);
	}

	// Obtenció de views
	private void getViews(){
		// Looked up on each call, from the current view, so a recreated view gets its own buttons.
		ibtShare = toolbar.findViewById(R.id.ibtShare);
		ibtAddFavorites = toolbar.findViewById(R.id.ibtAddFavorites);
		ibtRemoveFavorites = toolbar.findViewById(R.id.ibtRemoveFavorites);
		// The product image is shown in the pager header, so the favorite's picture is read there.
		imgHeaderIcon = getTitleImageView();
	}
	
	/** 
	 * Assignació d'-OnClickListener als botons relacionats 
	 */
	private void setButtonEvents(){
		ibtShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ibtShare_OnClick(v);
			}
		});
		
		ibtAddFavorites.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ibtAddFavorites_OnClick(v);
			}
		});

		ibtRemoveFavorites.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ibtRemoveFavorites_OnClick(v);
			}
		});

	}

	
	// Obtenció de l'-id d'el producte obtingut de les dades salvades
	private void restoreInstanceState(Bundle savedInstanceState) {
    	CLog.v(DEBUG_TAG, "ProductPagerFragment restoreInstanceState");

    	if(savedInstanceState != null){
			productId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_PRODUCT_ID, null);
			favoriteId = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_FAVORITE_ID, null);
			favorite_ID = Utils.getSavedInstanceStateString(savedInstanceState, SAVED_STATE_KEY_FAVORITE__ID, null);
    		
		
			if (savedInstanceState.containsKey(SAVED_STATE_KEY_ENTRY_LIST)) {
				entries = savedInstanceState.getParcelableArrayList(SAVED_STATE_KEY_ENTRY_LIST);          
				CLog.v(DEBUG_TAG, "ProductPagerFragment restoreInstanceState entries: " + (entries != null ? entries.size() : "null"));
				// onCreateView set the toolbar before this restore, so it is set again here
				configureToolbarVisibility();
			}
    	}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	CLog.v(DEBUG_TAG, "ProductPagerFragment onSaveInstanceState");

		// Desa l'estat relatiu al producte consultat actualment
		outState.putString(SAVED_STATE_KEY_PRODUCT_ID, productId);
		outState.putString(SAVED_STATE_KEY_FAVORITE_ID, favoriteId);
        outState.putString(SAVED_STATE_KEY_FAVORITE__ID, favorite_ID);
		
		// An empty list is not saved, so after restore entries stays null and the toolbar stays
		// hidden.
		if (entries != null
			&& entries.size() > 0) {
	    	CLog.v(DEBUG_TAG, "ProductPagerFragment onSaveInstanceState entries: " + entries.size());

         	// A copy is stored so that clearEntries in onDestroy does not empty the saved list.
         	outState.putParcelableArrayList(SAVED_STATE_KEY_ENTRY_LIST, new ArrayList<>(entries));
        }
		
	}
	
	private void handleIntent() {
    	CLog.v(DEBUG_TAG, "ProductPagerFragment handle intent");
    }

	public void reload(String productId, String favoriteId) {	

        CLog.v(DEBUG_TAG, "ProductPagerFragment reload");

		reloaded = true;
		this.productId = productId;
		this.favoriteId = favoriteId;
		// The new product's info page hands on its entries; the old product's are not shared
		setEntries(null);
		// If the fragment is not added yet, only the ids are stored; onActivityCreated then sees
		// reloaded and builds the pager from them.
		if (this.isAdded()) {
			reloadPager();
			configureFavorites();
		}
	}

	private void reloadPager() {
		CLog.v(DEBUG_TAG, "reloadPager");

        if (productCollectionPagerAdapter != null) {
            productCollectionPagerAdapter.reload(productId, favoriteId);

            productCollectionPagerAdapter.notifyDataSetChanged();

            // The view pager is fetched again here because reload can arrive before
            // onActivityCreated has assigned it; setting the adapter again and moving to page 0
            // makes the pages rebuild for the new product instead of keeping the old ones.
            if (mViewPager == null) {
                mViewPager = me.findViewById(R.id.pager);
            }
            mViewPager.setAdapter(productCollectionPagerAdapter);
            // The linked tab layout rebuilt its tabs from the adapter, without icons
            setupTabIcons();
            mViewPager.setCurrentItem(0);
        }
	}

	@Override
	public void onLabSelected(String idLab) {
        CLog.v(DEBUG_TAG, idLab == null ? "onLabSelected key null" : "onLabSelected key: " + idLab);
        
        if (mCallback != null) {
    		mCallback.onLabSelected(idLab);
        }
	}

	@Override
	public void onDrugSelected(String idDrug) {
        CLog.v(DEBUG_TAG, idDrug == null ? "onDrugSelected idProduct null" : "onDrugSelected idProduct: " + idDrug);
        
        if (mCallback != null) {
    		mCallback.onDrugSelected(idDrug);
        }
	}

	@Override
	public void onTherapeuticClassificationSelected(String idTherapeuticClassification) {
        CLog.v(DEBUG_TAG, idTherapeuticClassification == null ? "onTherapeuticClassificationSelected idProduct null" : "onTherapeuticClassificationSelected idProduct: " + idTherapeuticClassification);

        if (mCallback != null) {
    		mCallback.onTherapeuticClassificationSelected(idTherapeuticClassification);
        }
	}

	@Override
	public void onPathologySelected(String idPathology) {
        CLog.v(DEBUG_TAG, idPathology == null ? "onPathologySelected idProduct null" : "onPathologySelected idProduct: " + idPathology);

        if (mCallback != null) {
    		mCallback.onPathologySelected(idPathology);
        }
	}

    @Override
    public void onMapClick(String labName, String labAddress, String geoLat, String geoLong) {
        if (mCallback != null) {
    		mCallback.onMapClick(labName, labAddress, geoLat, geoLong);
        }
    }

    /**************** OnClickListeners ****************/

    //***** En configureFavorites el botó ibtAddFavorites i ibtRemoveFavorites s'intercanvíen el Visibility ****//

    public void ibtAddFavorites_OnClick(View v) {
    	AddToFavorites();
    }
    
    public void ibtRemoveFavorites_OnClick(View v) {
    	RemoveFromFavorites();
    }
    
    public void ibtShare_OnClick(View v) {
    	share(productId);
    }

    private Fragment getActiveFragment() {				
        // getItem asks the adapter for the fragment at the current page; both the adapter and the
        // pager must be set, so this is only valid after configurePager.
        return productCollectionPagerAdapter.getItem(mViewPager.getCurrentItem());				
    }						
    
    protected void share(String idProduct) {
    	Fragment activeFragment = getActiveFragment();
    	if (activeFragment != null) {
    		boolean configureShare = false;
    		// "0" is treated as the id of a product that was not found, so a toast replaces the
    		// share dialog.
    		if ("0".equals(idProduct)) {
    	        Alert.displayToast(R.string.product_not_found, (Context)mCallback);
    		} else {

    			String subject = getString(R.string.share_subject), 
    			   	   body = null;
    			

    			ProductEntry prod = null;

    	    	if (entries != null
    				&& entries.size() > 0) {
     				
    				prod = entries.get(0);    				
    	    		
    				// The share body is built only when the first entry has a non-empty link;
    				// otherwise the dialog opens with a null body text.
    				configureShare = (prod != null && prod.link != null && !prod.link.equals(""));    				
    			}
    			
    			if (configureShare) {
    		   	    body = prod.link;
    		   	    
    		   	    body = String.format(getString(R.string.share_body_look_product), body);
    			}
    			new ShareDialog((Context)mCallback, this, ((AppCompatActivity)mCallback).getSupportFragmentManager(), subject, body).show();
    		}
    	}

    }
    
    // Addició a favorits
    private void AddToFavorites() {
    	// Entries must already be set through setEntries; the first entry is always taken as the
    	// shown product.
    	if (getActiveFragment() != null 
    		&& entries.size() > 0) {
    		// Read again: adds and removes made since the screen opened change it
    		getFavoritesFull();
    		if (!favoritesFull) {
    			// Obtenció de la imatge com a byte[]
    			byte[] blob = null;
    			ProductEntry entry = entries.get(0);
    			
    			// The image is stored only when the entry names one; it is read back from the header
    			// image view, so if that view does not hold a bitmap drawable the favorite is
    			// saved without a picture.
    			if (!entry.image.equals("")) {
    				BitmapDrawable drawable = (BitmapDrawable)imgHeaderIcon.getDrawable();
    				if (drawable != null) {
    					Bitmap bmp = drawable.getBitmap();
    					if (bmp != null) {   
    						blob  = Utils.getBytes(bmp);
    					}
    				}
    			}

    			Uri favorites_uri = FavoritesHelper.add(entry, blob, (Context)mCallback);

                Alert.displayToast(R.string.added_to_favorites, (Context)mCallback);

                mCallback.onFavoriteAdded();
                
    			favoriteId = entry.id;
    			// The new row id is taken from the last path segment of the returned Uri, so
    			// configureFavorites can show the remove button and a later remove knows which row
    			// to delete.
    			favorite_ID = favorites_uri.getLastPathSegment();
    			
    			configureFavorites();
    			
    		} else {
                Alert.displayToast(R.string.favorites_full, (Context)mCallback);
    		}
    	}
    	

    }
    
    // Treure dels favorits
    private void RemoveFromFavorites() {
    	// Removal needs the row id, which getIsInFavorites looks up from productId or favoriteId.
    	if (favorite_ID != null
    		&& !favorite_ID.equals("")) {
	    	FavoritesHelper.remove(favorite_ID, (Context)mCallback);
	    	    		
	    	favoriteId = null;
	    	favorite_ID = null;
	    	
	        Alert.displayToast(R.string.removed_from_favorites, (Context)mCallback);
    		
            mCallback.onFavoriteRemoved();
    		
    		configureFavorites();
    	}
    	

    }
    
    private void configureFavorites() {
    	// Gestion amb el botó de Favorits
    	boolean isInFavorites = getIsInFavorites();
    	CLog.v(DEBUG_TAG, "isInFavorites: " + isInFavorites);

    	if (isInFavorites) {
    		    	CLog.v(DEBUG_TAG, "isInFavorites true");
	        	ibtAddFavorites.setVisibility(View.GONE);
	        	ibtRemoveFavorites.setVisibility(View.VISIBLE);
    	} else {
			    	CLog.v(DEBUG_TAG, "isInFavorites false");
	        	ibtAddFavorites.setVisibility(View.VISIBLE);
	        	ibtRemoveFavorites.setVisibility(View.GONE);
    	}

    }
    
    private boolean getIsInFavorites(){
    	if (productId != null && !productId.equals("")) {
        	// This lookup overwrites favorite_ID every time, so after it favorite_ID is null
        	// whenever the product is not stored, even if an older value was set.
        	favorite_ID = FavoritesHelper.getFavorite_ID(productId, (Context)mCallback);
        	if (favorite_ID != null) {
        		favoriteId = productId;
        		
        		return true;
        	}
    	} else if (favoriteId != null && !favoriteId.equals("")) {
    		// Opened from the favourites list: favoriteId is the product id of the stored row
    		favorite_ID = FavoritesHelper.getFavorite_ID(favoriteId, (Context)mCallback);
    		return true;
    	}
    	
    	return false;
    }

    private void getFavoritesFull() {
    	favoritesFull = FavoritesHelper.getIsFull((Context)mCallback);
    }

    
    public void setEntries(ArrayList<ProductEntry> entries) {
    	// Its own copy: the info page clears its list when a tab two pages away destroys it
    	this.entries = entries != null ? new ArrayList<>(entries) : null;
    	
    	configureToolbarVisibility();
    }



	private void configureToolbarVisibility() {
		if (toolbar != null) {
			toolbar.setVisibility(entries != null ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The list is the pager's own copy (setEntries), so clearing it empties no other holder.
		clearEntries();
    	entries = null;
	}



	private void clearEntries() {
		// Alliberament de memòria
    	if (entries != null
    		&& entries.size() > 0){
    		entries.clear();
    	}
	}
}
