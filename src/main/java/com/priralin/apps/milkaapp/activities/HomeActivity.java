/*
 * Drives the home screen. Buttons open share links, the info, products, map and scan screens, and
 * a looping two-banner slider. The map, scan and banner paths first ask for a permission, then
 * continue only once readyToInitCOA is true. Until then they show the ARCore install dialog
 * instead. onResume sets that flag: if ARCore is missing and the device is not known to be
 * unsupported, it asks the SDK whether ARCore is supported and caches the answer in private
 * preferences. After an install request, the next resume re-checks availability. The three boolean
 * fields carry this state across lifecycle callbacks, SDK callbacks and dialog buttons.
 */
package com.priralin.apps.milkaapp.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.antonyt.infiniteviewpager.InfinitePagerAdapter;
import com.priralin.apps.milkaapp.R;
import com.priralin.apps.milkaapp.adapters.HomeSliderAdapter;
import com.priralin.apps.milkaapp.utils.WrapContentViewPager;
import com.priralin.sdk.PriraLinUtils;

import me.relex.circleindicator.CircleIndicator;

public class HomeActivity extends MilkAppActivity {

    private static final String PREFERENCES = "com.priralin.apps.milkaapp.preferences";
    /**
     * Stores the cached support answer. If the key is absent, the device has not been checked yet,
     * which is why onResume tests contains() separately from the value.
     */
    private static final String PREFERENCES_ARCORE_DEVICE_SUPPORTED = PREFERENCES + ".arcore.supported";

    /**
     * Set when the user chose to install ARCore. The next onResume consumes it and runs the
     * availability check instead of the support check.
     */
    private boolean arcorePendingInstall = false;
    /**
     * Gate for the map, scan and banner actions. It becomes true only once ARCore is installed or
     * the device is known to be unsupported.
     */
    private boolean readyToInitCOA = false;
    /**
     * True while a support or availability check, or the dialog it opened, is in progress. While
     * true, showARCoreDialog(false) shows nothing, so repeated taps do not stack dialogs.
     */
    private boolean checkingARCore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // View layout actions

        findViewById(R.id.home_btn_share_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                facebookShare();
            }
        });

        findViewById(R.id.home_btn_share_instagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instagramShare();
            }
        });

        findViewById(R.id.home_btn_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, InfoActivity.class));
            }
        });

        findViewById(R.id.home_products_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, ProductsActivity.class));
            }
        });

        findViewById(R.id.home_map_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map needs location permission. A denial is ignored, so the tap simply has no
                // effect.
                checkLocationPermissionAndContinue(new OnPermissionRequested() {
                    @Override
                    public void onPermissionGranted() {
                        // If the ARCore check has not finished, the flag is still false and the
                        // tap offers the install dialog instead.
                        if(readyToInitCOA) {
                            startActivity(new Intent(HomeActivity.this, MapsActivity.class));
                        } else {
                            showARCoreDialog(false);
                        }
                    }

                    @Override
                    public void onPermissionDenied() {

                    }
                });
            }
        });

        findViewById(R.id.home_scan_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scanning needs the camera permission and follows the same gate as the map
                // button.
                checkCameraPermissionAndContinue(new OnPermissionRequested() {
                    @Override
                    public void onPermissionGranted() {
                        if(readyToInitCOA) {
                            startActivity(new Intent(HomeActivity.this, ScanActivity.class));
                        } else {
                            showARCoreDialog(false);
                        }
                    }

                    @Override
                    public void onPermissionDenied() {

                    }
                });
            }
        });

        // Slider setup
        int[] imagesForSlider = new int[2];
        imagesForSlider[0] = R.drawable.milka_banner_1;
        imagesForSlider[1] = R.drawable.milka_banner_2;

        final HomeSliderAdapter sliderAdapter = new HomeSliderAdapter(this, imagesForSlider, new HomeSliderAdapter.ItemClickCallback() {
            @Override
            public void clicked(int position) {

                checkCameraPermissionAndContinue(new OnPermissionRequested() {
                    @Override
                    public void onPermissionGranted() {
                        if(readyToInitCOA) {
                            String experienceId = null;
                            // Maps banner positions to experience ids. Any position other than 0
                            // or 1 leaves experienceId null, and nothing starts.
                            switch (position) {
                                case 0:
                                    experienceId = "Milka-Bis-45g";
                                    break;
                                case 1:
                                    experienceId = "Milka-Lila-Go-Avellanas-43g";
                                    break;
                            }

                            if (experienceId != null) {
                                Intent intent = new Intent(HomeActivity.this, ScanActivity.class);
                                // Extras are looked up by exact string key, so these keys must
                                // match what the scan screen reads.
                                intent.putExtra("com.priralin.initial.experience.id", experienceId);
                                intent.putExtra("com.priralin.initial.mode", true);
                                startActivity(intent);
                            }
                        } else {
                            showARCoreDialog(false);
                        }
                    }

                    @Override
                    public void onPermissionDenied() {

                    }
                });
            }
        });

        WrapContentViewPager pagerContainer = (WrapContentViewPager)findViewById(R.id.viewpager);
        // Wraps the two-banner adapter so the pager scrolls endlessly in both directions.
        InfinitePagerAdapter infiniteAdapter = new InfinitePagerAdapter(sliderAdapter);
        pagerContainer.setAdapter(infiniteAdapter);

        CircleIndicator indicatorContainer = (CircleIndicator)findViewById(R.id.indicator);
        // The adapter is set before the indicator is bound, because the indicator takes its dots
        // from the pager's adapter.
        indicatorContainer.setViewPager(pagerContainer);
    }

    /**
     * Opens the brand profile in the Instagram app if it is installed and can handle the link, and
     * otherwise in a browser.
     */
    private void instagramShare() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            PackageInfo info = getPackageManager().
                    getPackageInfo("com.instagram.android", 0);

            String MilkaURL = "http://instagram.com/_u/example_brand";

            // getPackageInfo throws NameNotFoundException instead of returning null when the app
            // is missing. That case goes to the catch block, which opens the web page.
            if (info != null) {

                intent.setData(Uri.parse(MilkaURL));
                intent.setPackage("com.instagram.android");

                // The app is installed but nothing resolves the intent, so this falls back to the
                // web profile.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Intent instaIntent = new Intent(Intent.ACTION_VIEW);
                    instaIntent.setData(Uri.parse("https://www.instagram.com/example_brand"));
                    startActivity(instaIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent instaIntent = new Intent(Intent.ACTION_VIEW);
            instaIntent.setData(Uri.parse("https://www.instagram.com/example_brand"));
            startActivity(instaIntent);
        }
    }

    private void facebookShare() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String FBID = "123456789012345";
        try {
            PackageInfo info = getPackageManager().
                    getPackageInfo("com.facebook.katana", 0);

            if (info != null) {

                intent.setData(Uri.parse("fb://page/" + FBID));
                intent.setPackage("com.facebook.katana");

                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Intent fbIntent = new Intent(Intent.ACTION_VIEW);
                    fbIntent.setData(Uri.parse("https://www.facebook.com/" + FBID));
                    startActivity(fbIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent fbIntent = new Intent(Intent.ACTION_VIEW);
            fbIntent.setData(Uri.parse("https://www.facebook.com/" + FBID));
            startActivity(fbIntent);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The user is returning from the install prompt. The flag is cleared first so the next
        // resume takes the normal path, and availability is re-checked without asking to install
        // again.
        if(arcorePendingInstall) {
            arcorePendingInstall = false;
            checkARCoreAvailability(false);
        } else {

            SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

            boolean isARCoreInstalled = PriraLinUtils.isARCoreInstalled(this);
            boolean hasSavedDeviceSupported = preferences.contains(PREFERENCES_ARCORE_DEVICE_SUPPORTED);
            boolean savedDeviceSupported = preferences.getBoolean(PREFERENCES_ARCORE_DEVICE_SUPPORTED, false);

            // Examples: ARCore missing with no saved value runs the check. ARCore missing with
            // saved false skips it and unlocks the actions without ARCore. ARCore installed also
            // unlocks them.
            if (!isARCoreInstalled && (!hasSavedDeviceSupported || savedDeviceSupported)) {
                checkingARCore = true;
                PriraLinUtils.checkARCoreSupported(this, new PriraLinUtils.ARCoreSupportedCallback() {
                    @Override
                    public void supported() {
                        saveDeviceSupportsARCore(true);
                        // Passes isFirstTime=true because checkingARCore was just set, which would
                        // otherwise block the dialog.
                        showARCoreDialog(true);
                    }

                    @Override
                    public void notSupported() {
                        saveDeviceSupportsARCore(false);
                        // The device cannot run ARCore, so the actions proceed without it.
                        readyToInitCOA = true;
                        checkingARCore = false;
                    }
                });
            } else {
                readyToInitCOA = true;
            }
        }

    }

    /**
     * Asks the SDK whether ARCore is installed, optionally requesting installation. With
     * requestInstall set, arcorePendingInstall makes the next onResume repeat the check once the
     * user returns.
     */
    private void checkARCoreAvailability(boolean requestInstall) {

        checkingARCore = true;
        if(requestInstall) {
            arcorePendingInstall = true;
        }

        PriraLinUtils.checkARCoreAvailability(this, requestInstall, new PriraLinUtils.ARCoreAvailabilityCallback() {
            @Override
            public void installed() {
                readyToInitCOA = true;
                checkingARCore = false;
            }

            @Override
            public void installRequested() {
            }

            @Override
            public void userDeclinesInstallation() {
                // readyToInitCOA stays false, so a later tap offers the dialog again now that the
                // guard is cleared.
                checkingARCore = false;
            }

            @Override
            public void error() {
                checkingARCore = false;
            }
        });
    }

    private void showARCoreDialog(boolean isFirstTime) {

        // The onResume caller passes true to bypass the guard. Taps pass false and are ignored
        // while an install is pending or a check is running.
        if(isFirstTime || (!arcorePendingInstall && !checkingARCore)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setTitle(getResources().getString(R.string.arcore_dialog_title))
                    .setMessage(getResources().getString(R.string.arcore_dialog_description))
                    .setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.arcore_dialog_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Clears the guard so a later tap can show the dialog again.
                            checkingARCore = false;
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.arcore_dialog_install), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            checkARCoreAvailability(true);
                        }
                    });

            builder.create().show();
        }
    }

    private void saveDeviceSupportsARCore(boolean supported) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCES_ARCORE_DEVICE_SUPPORTED, supported);
        // commit() writes synchronously, so the saved answer is in place before the next onResume
        // reads it.
        editor.commit();
    }

}
