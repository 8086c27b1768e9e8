/*
 * Runs the app's main screen: a bottom navigation bar swaps the home, light and lingots fragments
 * in one placeholder, while the shop tab only shows a confirmation dialog and then goes back to
 * the previous tab. A left drawer shows a burger-menu list, and a hideable bottom sheet shows a
 * guide-icon or information fragment when child fragments call back through the implemented
 * interfaces. A broadcast receiver, registered in onCreate and unregistered in onDestroy, handles
 * two cases: on device disconnect it goes to the splash screen, and on a slot-selection request it
 * switches to the lingots tab and then passes the request on. Leaving with the back button sets a
 * flag, and onDestroy then disconnects from the garden device and kills the process.
 */
package com.valrinia.android.potagerconnecte.veritable.Controllers.Main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.valrinia.android.potagerconnecte.veritable.Classes.Global;
import com.valrinia.android.potagerconnecte.veritable.Classes.Tools;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Home.GuideIconFragment;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Home.HomeFragment;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Home.LingotsFragment;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Light.InformationFragment;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Light.LightFragment;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Settings.SettingsActivity;
import com.valrinia.android.potagerconnecte.veritable.Controllers.Splash.SplashscreenActivity;
import com.valrinia.android.potagerconnecte.veritable.IBurgerManager;
import com.valrinia.android.potagerconnecte.veritable.Managers.DataManager2;
import com.valrinia.android.potagerconnecte.veritable.Managers.GardenManager;
import com.valrinia.android.potagerconnecte.veritable.Models.VPGarden2;
import com.valrinia.android.potagerconnecte.veritable.R;

import java.util.ArrayList;

/**
 * The activity passes itself to the HomeFragment, LightFragment, GuideIconFragment and
 * InformationFragment factories, and the interface methods below are how those fragments open or
 * close the drawer and the bottom sheet.
 */
public class MainActivity extends AppCompatActivity implements IBurgerManager,
        HomeFragment.IHomeManager,
        GuideIconFragment.IBottomSheetFragmentManager,
        LightFragment.ILightManager {


    // region NOTIFICATIONS

    /** Broadcast action requesting the selection of a lingot slot (extra "$SLOT"). */
    public static final String MAIN_NOTIFICATION_REQUEST_SELECT_SLOT = "com.potager.veritable.android.MainActivity.001";

    // endregion

    // region PROPERTIES

    private boolean finishFromBack;

    /** Manager to show rate pop up */
    private ReviewManager reviewManager;

    /** Drawer */
    private DrawerLayout mDrawerLayout;
    /**
     * Drawer items are routed through onOptionsItemSelected, like bottom-bar items; its enabled
     * flag follows the bottom sheet's hidden state.
     */
    private NavigationView mDrawerNavigationView;

    /** Bottom Navigation */
    private BottomNavigationView mBottomNavView;
    /**
     * The behavior is attached to main_nested_scroll_view; onCreate makes it hideable with a peek
     * height of 0, so both the collapsed and hidden states leave no sheet on screen.
     */
    private BottomSheetBehavior mBottomSheet;

    /** Fragments of navigation */
    private HomeFragment mHomeFrag;
    /**
     * The tab fragments are created on first selection and reused after that, so switching tabs
     * never builds a second instance.
     */
    private LightFragment mLightFrag;
    private LingotsFragment mLingotsFrag;

    /** Save last tab selected */
    private int lastTabSelected;

    /** Burger Menu */
    private RelativeLayout mSettingAreaRelativveLayout;
    /**
     * Only the back arrow and the recycler view are assigned, in initBurgerMenu.
     */
    private ImageButton mBackMenuImageButton;
    private RecyclerView mMenuRecyclerView;
    /**
     * Backing list for MenuAdapter; the adapter reads this field on every call, so the list
     * assigned in initBurgerMenu is the one it shows.
     */
    private ArrayList<BurgerMenuItem> mMenus;

    /** Notification filter */
    private IntentFilter filter;

    // endregion

    // region INITIALISATION

    public MainActivity() {
        // The filter's actions are added in onCreate, just before the receiver is registered.
        filter = new IntentFilter();
        // Starting with an empty list means getItemCount returns 0 rather than failing if the
        // adapter is asked before initBurgerMenu fills it.
        mMenus = new ArrayList<>();
    }


    // Receiver

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Receives both actions added to the filter in onCreate; a receiver registered without a
        // handler runs on the main thread, so it may touch views directly.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this path finishes without setting finishFromBack, so onDestroy does not call
            // disconnect or kill the process here.
            if (action.equals(GardenManager.GM_NOTIFICATION_DEVICE_DID_DISCONNECT)) {
                Log.i("LABO", "GM_NOTIFICATION_DEVICE_DID_DISCONNECT");
                // Switch activity.
                Intent splash = new Intent(context, SplashscreenActivity.class);
                splash.putExtra("caller", "MainActivity");
                startActivity(splash);
                finish();
            } else if (action.equals(MAIN_NOTIFICATION_REQUEST_SELECT_SLOT)) {
                // A missing extra gives -1; only indexes 0 to 3 go through, so for example 4 or a
                // request with no slot is ignored.
                int indexSlot = intent.getIntExtra("$SLOT", -1);
                if (indexSlot > -1 && indexSlot < 4) {
                    // Selecting the tab fires the bottom-bar listener, which locks the drawer
                    // closed and replaces the content with the lingots fragment.
                    mBottomNavView.setSelectedItemId(R.id.menu_main_action_lingot);
                    // Wait So bottom page viewer can load.
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            // The same slot index is sent on to the lingots fragment as a new
                            // broadcast.
                            Intent i = new Intent(LingotsFragment.LINGOTS_NOTIFICATION_REQUEST_SELECT_SLOT);
                            i.putExtra("$SLOT", indexSlot);
                            // Fire !
                            sendBroadcast(i);
                        }
                    };
                    // Fragment transactions run asynchronously, so the 500 ms delay gives the
                    // lingots fragment time to be in place before the forwarded broadcast goes
                    // out.
                    new Handler(Looper.getMainLooper()).postDelayed(task, 500);
                }
            }
        }
    };

    /**
     * Builds an explicit intent for this activity; show starts it from any context.
     */
    public static Intent newInstance(Context context) {
        return new Intent(context, MainActivity.class);
    }

    public static void show(Context context) {
        context.startActivity(newInstance(context));
    }

    /**
     * Activity creation entry point.
     * @param savedInstanceState Bundle for reloading.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be looked up after setContentView; the receiver is registered last, once
        // every view it touches has been assigned.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Rate
        reviewManager = ReviewManagerFactory.create(MainActivity.this);

        // Drawer
        mDrawerLayout = findViewById(R.id.main_drawer_layout);
        // Closing the drawer before routing means a drawer item id that fragmentByIndex does not
        // know changes nothing but the drawer.
        mDrawerNavigationView = findViewById(R.id.navigation);
        mDrawerNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                closeDrawer();
                onOptionsItemSelected(menuItem);
                return true;
            }
        });

        // Bottom Navigation
        mBottomNavView = findViewById(R.id.bottom_navigation);
        mBottomNavView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // The drawer can only be swiped open on the home tab; every other id, shop
                // included, locks it closed until a tab change selects home again.
                if (item.getItemId() == R.id.menu_main_action_home) {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                } else {
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
                onOptionsItemSelected(item);
                return true;
            }
        });

        /** Bottom Sheet nested scroll view.*/
        mBottomSheet = BottomSheetBehavior.from(findViewById(R.id.main_nested_scroll_view));
        // The callback keeps the drawer's navigation view enabled only while the sheet is showing.
        mBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Drawer navigation is enabled only while the sheet is not hidden.
                mDrawerNavigationView.setEnabled(newState != BottomSheetBehavior.STATE_HIDDEN);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                // Do nothing.
            }
        });
        // The sheet starts hidden; onIconClick and onInfoClick expand it, and onNeedClose or back
        // collapses it to a height of 0.
        mBottomSheet.setHideable(true);
        mBottomSheet.setPeekHeight(0);
        mBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        // Init burger menu.
        initBurgerMenu();

        // Open Home.
        updateFragment(R.id.menu_main_action_home);

        // Notification
        filter.addAction(GardenManager.GM_NOTIFICATION_DEVICE_DID_DISCONNECT);
        // Pairs with unregisterReceiver in onDestroy, so the receiver is registered for exactly
        // the activity's created lifetime.
        filter.addAction(MAIN_NOTIFICATION_REQUEST_SELECT_SLOT);
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Resume activity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Update garden view mode.
        VPGarden2 garden = DataManager2.getInstance().getCurrentGarden();
        // A null garden falls to the else branch; an empty garden forces the lingots tab, for
        // example on each return to the activity until a slot is registered.
        if (garden != null && garden.isEmpty()) {
            // Force showing Lingots because no slot registered.
            mBottomNavView.setSelectedItemId(R.id.menu_main_action_lingot);
        } else {
            // if nav selected 'Shop', go back to Home.
            if (mBottomNavView.getSelectedItemId() == R.id.menu_main_action_shop) {
                // Returning from the shop browser with the shop tab still selected puts the user
                // back on home.
                mBottomNavView.setSelectedItemId(R.id.menu_main_action_home);
            }
        }

        // Show Rate app ?
        if (!rateDone) {
            // The flag is set before scheduling, so each activity instance asks for a review at
            // most once, 5000 ms after its first resume.
            rateDone = true;
            Tools.runOnMainThreadWithDelay(5000, new Runnable() {
                @Override
                public void run() {
                    showRateApp();
                }
            });
        }
    }

    /**
     * Back pressed...
     * Override to handle.
     */
    @Override
    public void onBackPressed() {
        // Back first collapses an expanded sheet; in any other sheet state it leaves the activity.
        if (mBottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            // Leave the activity.
            finishFromBack = true;
            // The flag must be set before super, because finishing leads to onDestroy, which reads
            // it.
            super.onBackPressed();
        }
    }


    /**
     * A menu item is pressed from bottom selection or drawer selection.
     * @param item A Menu
     * @return Result of the default handling
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Select from bottom navigation bar
        updateFragment(item.getItemId());

        // Every item, whether from the drawer or the bottom bar, goes through updateFragment
        // before the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Destroy this MainActivity. (If hit back button)
     */
    @Override
    protected void onDestroy() {
        // The receiver is unregistered on every destroy, whatever path led here.
        super.onDestroy();

        // Unregister from GardenManager notifications.
        unregisterReceiver(broadcastReceiver);

        // Only a back-button exit disconnects and ends the process; the disconnect broadcast path
        // leaves both alone.
        if (finishFromBack) {
            // Disconnect from device anyway.
            GardenManager.getInstance().disconnect();

            // Kill process at this point
            // will kill the app if it was launched directly.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    // endregion

    // region RATE POP UP

    private boolean rateDone = false;

    /**
     * Requests review info asynchronously and launches the review flow only when the request
     * succeeds; both outcomes end in a log call with no retry.
     */
    private void showRateApp() {
        // Prepare review flow.
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        // The listener runs once the request completes, possibly after the activity has been left.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                reviewManager.launchReviewFlow(MainActivity.this, reviewInfo).addOnCompleteListener(task1 -> {
                    Log.i("", "");
                });
            } else {
                Log.i("", "");
            }
        });
    }

    // endregion

    // region BURGER MENU

    private void initBurgerMenu() {
        // Back Arrow
        mBackMenuImageButton = findViewById(R.id.main_menu_back_arrow_image_button);
        // The back arrow in the drawer header only closes the drawer.
        mBackMenuImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
            }
        });

        // List
        mMenuRecyclerView = findViewById(R.id.main_menu_recycler_view);
        // A vertical list whose rows are separated by the white divider drawable.
        mMenuRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        MenuAdapter adapter = new MenuAdapter();
        mMenuRecyclerView.setAdapter(adapter);

        // Decorator
        DividerItemDecoration divider = new DividerItemDecoration(MainActivity.this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getDrawable(R.drawable.shape_white_decorator));
        mMenuRecyclerView.addItemDecoration(divider);

        // Menu items
        mMenus = new ArrayList<>();
        // Three entries are added in display order: FAQ and contact open URLs from Global, and
        // settings starts SettingsActivity.
        mMenus.add(new BurgerMenuItem(getString(R.string.burger_faq), new Runnable() {
            @Override
            public void run() {
                Tools.openUrl(MainActivity.this, Global.faqURL);
            }
        }));
        mMenus.add(new BurgerMenuItem(getString(R.string.burger_contact), new Runnable() {
            @Override
            public void run() {
                Tools.openUrl(MainActivity.this, Global.contactURL);
            }
        }));
        mMenus.add(new BurgerMenuItem(getString(R.string.burger_settings), new Runnable() {
            @Override
            public void run() {
                SettingsActivity.show(MainActivity.this);
            }
        }));
        // The adapter was attached before the list was filled, so it is told to rebind all rows.
        mMenuRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * One row of the burger menu: the text it shows and the action run when the row is tapped.
     */
    class BurgerMenuItem {
        private String title;
        private Runnable action;

        public BurgerMenuItem(String title, Runnable action) {
            setTitle(title);
            setAction(action);
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Runnable getAction() {
            return action;
        }

        public void setAction(Runnable action) {
            this.action = action;
        }
    }

    /**
     * Holds the title view of an inflated cell_menu_item row.
     */
    class MenuViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitleTextView;

        /** Constructor */
        public MenuViewHolder(View view) {
            super(view);

            mTitleTextView = view.findViewById(R.id.cell_menu_item_title_text_view);
        }

        public void layoutForMenu(BurgerMenuItem item) {
            // If the inflated layout has no title view, the row is left blank rather than failing.
            if (mTitleTextView != null) {
                mTitleTextView.setText(item.getTitle());
            }
        }
    }

    /**
     * Binds mMenus rows; the item count and each row come straight from the activity's list.
     */
    class MenuAdapter extends RecyclerView.Adapter<MenuViewHolder> {
        @Override
        public int getItemCount() {
            return mMenus.size();
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row view itself.
            View view = getLayoutInflater().inflate(R.layout.cell_menu_item, parent, false);
            return new MenuViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {

            BurgerMenuItem item = mMenus.get(position);
            holder.layoutForMenu(item);
            // Setting the listener on every bind replaces the one from the row's earlier position
            // when a holder is recycled.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action is posted to the main looper rather than run at once, so it runs
                    // after this click handler has closed the drawer.
                    closeDrawer();
                    // Run item action on main thread.
                    new Handler(getMainLooper()).post(item.getAction());
                }
            });
        }

    }

    // endregion

    // region FRAGMENTS

    private Fragment fragmentByIndex(int index) {
        // lastTabSelected is updated only for the three real tabs, so the shop case leaves it on
        // the tab shown before; for example, from light, choosing shop returns null and the
        // restore runnable reselects light.
        switch (index) {
            case R.id.menu_main_action_home:
                lastTabSelected = index;
                if (mHomeFrag == null) {
                    mHomeFrag = HomeFragment.newInstance(this, this);
                }
                return mHomeFrag;

            case R.id.menu_main_action_light:
                lastTabSelected = index;
                if (mLightFrag == null) {
                    mLightFrag = LightFragment.newInstance(this);
                }
                return mLightFrag;

            case R.id.menu_main_action_lingot:
                lastTabSelected = index;
                if (mLingotsFrag == null) {
                    mLingotsFrag = LingotsFragment.newInstance();
                }
                return mLingotsFrag;

            case R.id.menu_main_action_shop:
                // For shop, ask before opening the link.
                openShop();
                // Returning null makes updateFragment keep the current content on screen.
                return null;

            default:
                // Unknown ids, such as drawer items with no tab, also leave the content unchanged.
                return null;
        }
    }

    /**
     * Open the shop fully ;)
     */
    private void openShop() {
        // Switch back to last tab...
        Runnable restore = new Runnable() {
            // Reselecting lastTabSelected runs the bottom-bar listener again, which puts back that
            // tab's cached fragment and drawer lock mode.
            @Override
            public void run() {
                mBottomNavView.setSelectedItemId(lastTabSelected);
            }
        };
        // Wait 250 milliseconds for tab to switch back.
        new Handler().postDelayed(restore, 250);

        //
        // Pop up to Open Shop
        //
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // The dialog is shown whether or not the tab has been restored yet; restoring does not
        // depend on the answer.
        builder.setMessage(getString(R.string.screen_tab_shop_message));
        // OPEN
        builder.setPositiveButton(getString(R.string.screen_tab_shop_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button leaves the app for the shop URL.
                Tools.openUrl(MainActivity.this, Global.shopURL);
            }
        });
        // CANCEL
        builder.setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel just closes the dialog, since the tab is restored separately.
                dialog.cancel();
            }
        });
        // SHOW
        builder.show();
    }

    // Update current displayed fragment.

    private void updateFragment(int index) {
        // Select from bottom navigation bar
        Fragment fragment = fragmentByIndex(index);
        // Null means no fragment change; commitAllowingStateLoss lets the switch go through even
        // when it comes from the receiver or a delayed runnable after state has been saved.
        if (fragment != null) {
            // Commit display.
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content_placeholder_relative_layout, fragment).commitAllowingStateLoss();
            // Close drawer too.
            if (mDrawerLayout != null) {
                // Selecting a tab from the drawer also closes the drawer.
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        }
    }

    /**
     * Display icon guide.
     */
    private void instantiateGuideIcon() {
        // Icon.
        Fragment fragment = GuideIconFragment.newInstance(this);
        // A new guide-icon fragment replaces the sheet's content on each call.
        instantiateBottomSheetFragment(fragment);
    }

    /**
     * Display information.
     */
    private void instantiateInfo() {
        // Like the guide icon, a fresh information fragment replaces whatever the sheet showed.
        Fragment fragment = InformationFragment.newInstance(this);
        instantiateBottomSheetFragment(fragment);
    }

    private void instantiateBottomSheetFragment(Fragment fragment) {
        // Null fragments are skipped, leaving the sheet's content as it was.
        if (fragment != null) {
            // Commit display.
            getSupportFragmentManager().beginTransaction().replace(R.id.main_bottom_sheet_fragment_placeholder_relative_layout, fragment).commitAllowingStateLoss();
        }
    }

    // endregion

    // region IBurgerManager

    @Override
    public void openDrawer() {
        // The null check covers calls made before onCreate has found the drawer.
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public void closeDrawer() {
        // Also called from menu clicks and the sheet callbacks, so it must be harmless when the
        // drawer is already closed.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    // endregion

    // region IBottomSheetFragmentManager

    @Override
    public void onIconClick() {
        // Close drawer somehow.
        closeDrawer();
        // Load and Open.
        instantiateGuideIcon();
        // Expanding right after the asynchronous commit shows the sheet while its new content is
        // put in place.
        mBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    // endregion

    // region BOTTOM SHEET

    @Override
    public void onNeedClose() {
        // Collapsing rather than hiding keeps the drawer's navigation view enabled, since only the
        // hidden state disables it.
        if (mBottomSheet != null) {
            mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @Override
    public void onInfoClick() {
        // Close drawer somehow.
        closeDrawer();
        // Load and Open.
        instantiateInfo();
        // Same order as onIconClick: close the drawer, swap the content, then expand.
        mBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }


    // endregion

}
