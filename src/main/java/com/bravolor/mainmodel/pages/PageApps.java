/*
 * Shows a list of promoted apps, lets the user refresh it from the menu, and opens an app, its
 * store page or a link when an entry is tapped. A single fragment instance is kept in a static
 * field, and onCreate skips its setup when the created flag is already set, so the list and
 * adapter are built only on the first run. The list handed to the adapter is the same object that
 * is cleared and refilled when an update reports SUCCESS, so notifyDataSetChanged makes the new
 * items show. An empty-state panel is shown only while the list has no items.
 */
package com.bravolor.mainmodel.pages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bravolor.mainmodel.appads.AppAds;
import com.bravolor.mainmodel.appads.AppItem;
import com.bravolor.mainmodel.helper.AppsAdapter;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

import java.util.List;

public class PageApps extends FragmentConnection implements View.OnClickListener,AppsAdapter.Listener{

    /**
     * Shared instance from newInstance; it lives until finish sets it back to null, so the same
     * fragment and its list are handed out each time.
     */
    private static Fragment fragment;
    List<AppItem> appItems;
    AppsAdapter adapter;
    LinearLayout resultPanel;
    RecyclerView recyclerView;
    ComponentBox componentBox;
    AppAds appAds;

    /**
     * Creates the instance on the first call; later calls return that same object until finish is
     * called.
     */
    public static Fragment newInstance()
    {
        if (fragment==null)
        {
            fragment = new PageApps();
        }
        return fragment;
    }

    public static void finish()
    {
        fragment = null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early when the base class already reports creation, so the list, adapter and
        // listener are not rebuilt; setting the flag right after marks the first run.
        if (isFragmentCreated())
            return;
        setFragmentCreated(true);

        setHasOptionsMenu(true);
        appAds = AppAds.getInstance(getActivity());
        // This list object is kept and given to the adapter; appAdsUpdateFinished changes it in
        // place rather than replacing it, which keeps the adapter's reference current.
        appItems = appAds.getAppsForList();
        adapter = new AppsAdapter(getActivity(),appItems);
        adapter.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.page_apps_v2,container,false);
        resultPanel = view.findViewById(R.id.app_result);
        // Requires the host activity to implement ComponentBox, or the cast throws
        // ClassCastException.
        componentBox = (ComponentBox) getActivity();
        recyclerView = view.findViewById(R.id.list_app);
        ((ImageView)view.findViewById(R.id.lightbulb)).setColorFilter(Configuration.getPrimaryColor(getActivity()));
        ((ImageView)view.findViewById(R.id.result_image_view)).setColorFilter(Configuration.getPrimaryColor(getActivity()));
        view.findViewById(R.id.submit).setOnClickListener(this);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager  mLayoutManager= new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        // getAppsForList may have returned null; the panel then keeps the visibility set in the
        // layout.
        if (appItems!=null)
            updateResultPanel(appItems.size());
        return view;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId())
        {
            case R.id.submit:
            {
                Helper.submitIdea(getContext());
                Helper.trackEvent("Apps","submit_idea","");
                break;
            }
        }
    }

    @Override
    public void customizeToolbar() {
        // componentBox is set only in onCreateView, so both checks keep this from failing before
        // then or when there is no action bar.
        if (componentBox !=null && componentBox.getSupportActionBar() !=null)
        {
            componentBox.getSupportActionBar().setDisplayShowCustomEnabled(false);
            componentBox.getSupportActionBar().setDisplayShowTitleEnabled(true);
            componentBox.setTitle(R.string.nav_apps_title);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.apps_options_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the refresh item is handled here; every item, this one included, is still passed to
        // the superclass.
        if (id==R.id.menu_apps_renew)
        {
            updateAppList();
            Helper.trackEvent("Apps","Refresh","");
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateAppList()
    {
        // isRunning keeps a second update from starting while one is in progress; the user gets a
        // toast either way.
        if (!appAds.isRunning) {
            Toast.makeText(getActivity(),R.string.process_started,Toast.LENGTH_SHORT).show();
            appAds.initializeAndUpdate(true);
        }
        else Toast.makeText(getActivity(),R.string.process_already_running,Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getFragmentId() {
        return Configuration.APPS_PAGE_ID;
    }

    @Override
    public void appAdsUpdateStarted(int id) {

    }

    @Override
    public void appAdsUpdateFinished(int id, AppAds.AppAdsResult result) {
        // The result can arrive after the fragment is detached, when getActivity returns null;
        // nothing is done then.
        if (getActivity()!=null && getActivity().getResources()!=null)
        {
            String message = null;
            // Each non-success result picks a message; SUCCESS picks none, so it refreshes the
            // list but never shows a toast.
            if (result.result == AppAds.AppAdsResultEnum.NO_INTERNET)
            {
                message = getActivity().getResources().getString(R.string.no_internet_connection);
            }else if (result.result == AppAds.AppAdsResultEnum.NO_NEW_APPS)
            {
                message = getActivity().getResources().getString(R.string.no_new_apps);
            }
            else if (result.result == AppAds.AppAdsResultEnum.ERROR)
            {
                message =  getActivity().getResources().getString(R.string.error_occurs);
            }
            else if (result.result == AppAds.AppAdsResultEnum.SUCCESS)
            {
                List<AppItem> items = appAds.getAppsForList();
                // A null list from appAds leaves the current items on screen.
                if (items!=null)
                {
                    appItems.clear();
                    appItems.addAll(items);
                    if (adapter!=null)
                        adapter.notifyDataSetChanged();
                    updateResultPanel(appItems.size());
                }
            }

            final ComponentBox activity = (ComponentBox)getActivity();
            // A toast needs a visible activity and either this page being current or
            // result.showToast; e.g. NO_INTERNET while another page is shown and showToast is
            // false gives no toast.
            if (message !=null && activity!=null && activity.isActivityVisible() && ( activity.getCurrentPageId() == getFragmentId() || result.showToast)&&getActivity() !=null) {
                final String text = message;
                // The toast is posted through runOnUiThread, so it is shown on the main thread
                // whichever thread calls this method.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(),text,Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    public void updateViews() {
        if (adapter!=null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onAppItemClick(AppItem item) {
        if (item== null || getActivity() ==null) return;
        // An empty url means the item is a package to launch or look up in the store; otherwise
        // the url is opened as is, so url must not be null.
        if (item.url.isEmpty())
        {
            final String appPackageName = "market://details?id=" + item.packageId;
            String appPackageNameWeb = "https://play.google.com/store/apps/details?id=" + item.packageId;

            PackageManager manager = getActivity().getPackageManager();
            // Returns null when the package is not installed, which leads into the store branch.
            Intent i = manager.getLaunchIntentForPackage(item.packageId);
            if (i!=null) {
                Helper.trackEvent("Apps","Launch",item.packageId);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                getActivity().startActivity(i);
            }
            else
            {
                // Prefer the store app, fall back to the web page
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(appPackageName)));
                    Helper.trackEvent("Apps","Open",item.packageId);
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(appPackageNameWeb)));
                    Helper.trackEvent("Apps","OpenWeb",item.packageId);
                }
            }
        }else {
            Helper.trackEvent("Apps","Open","Link: "+item.url);
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(item.url)));
        }
    }

    public void updateResultPanel(int itemCount)
    {
        if (resultPanel == null) return;
        // Zero items makes the empty-state panel visible; any positive count hides it with
        // INVISIBLE, which keeps its layout space, e.g. updateResultPanel(3) gives INVISIBLE.
        resultPanel.setVisibility(itemCount > 0 ?  View.INVISIBLE : View.VISIBLE);
    }
}
