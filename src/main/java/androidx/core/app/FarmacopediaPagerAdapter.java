package androidx.core.app;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Base de los adaptadores de paginas: cada pagina es un fragment creado por getItem.
 * Base of the page adapters: FragmentStatePagerAdapter drops pages whose getItemPosition is
 * POSITION_NONE, so a data-set refresh rebuilds every page through getItem.
 */
public abstract class FarmacopediaPagerAdapter extends FragmentStatePagerAdapter {

    @SuppressWarnings("deprecation")
    public FarmacopediaPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
