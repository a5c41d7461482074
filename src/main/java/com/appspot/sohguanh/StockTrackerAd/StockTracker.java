/*
 * Home screen of the app: three buttons open the setup and view activities or finish this one.
 * Four banner views share two slots and take turns every 15 seconds through a Handler runnable
 * that reposts itself. Each onCreate asks showInterstitialAd whether an interstitial is due. That
 * check uses a counter and a timestamp held in static fields, so they survive re-creation of the
 * activity within the process. showAd then loads an interstitial from one of two ad libraries,
 * chosen by the counter's parity. onDestroy stops the rotation and requests a last interstitial
 * only when the activity is really finishing.
 */
package com.appspot.sohguanh.StockTrackerAd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.adcash.mobileads.AdcashBannerView;
import com.appbrain.AppBrain;
import com.appbrain.AppBrainBanner;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.smaato.soma.BannerView;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

public class StockTracker extends Activity {

	public static String TAG = "StockTracker";
	
	private AdView adView;  //google mobile banner ad view
	private InterstitialAd interstitial;  //google mobile interstitial ad
	private BannerView adView2;  //smaato banner ad view
	private AppBrainBanner adView3;  //appbrain banner ad view
	private com.facebook.ads.AdView adView4;  //facebook i.e. Audience Network banner ad view
	private AdcashBannerView adView5;  //adcash banner ad view
	
	private Resources m_resources;
	private ScrollView m_scrollview;
	private Button m_btnSetupStock;
	private Button m_btnViewStock;
	private Button m_btnExit;
	private Handler m_handler;
	private Runnable m_runnable;
	
	private Interstitial smaatoInterstitial;

	/**
	 * These are static, so the count and the time of the last interstitial are shared by every
	 * instance of this activity in the process.
	 */
	public static int loadAdCnt = 0;
	public static long loadAdTime = 0;
	public static int INTERSTITIAL_AD_MAX = 5;  //max number of interstitial ads to display
	public static int INTERSTITIAL_AD_SPAN = 15; //minutes between interstitial ads
	
	//returns true on the first call, then only while fewer than INTERSTITIAL_AD_MAX ads were counted
	//and INTERSTITIAL_AD_SPAN minutes have passed since the last one
	private boolean showInterstitialAd() {
		boolean chkInterstitialAd = false;
		if (this.loadAdCnt < INTERSTITIAL_AD_MAX) {			
			if (this.loadAdCnt==0) {
				this.loadAdTime = System.currentTimeMillis();
			
				this.loadAdCnt++;
				chkInterstitialAd = true;
			}
			else {
				long currentTime = System.currentTimeMillis();
				// Integer division floors to whole minutes. For example, 14 min 59 s is 899,999
				// ms, which gives 14, so with a span of 15 no ad is due yet. The count only grows,
				// so a process allows at most INTERSTITIAL_AD_MAX interstitials.
				long checkAdSpan = (currentTime - this.loadAdTime)/60000;
								
				//INTERSTITIAL_AD_SPAN minutes or more has passes since last
				if (checkAdSpan >= INTERSTITIAL_AD_SPAN) {
					this.loadAdTime = currentTime;
					
					this.loadAdCnt++;
					chkInterstitialAd = true;
				}				
			}
		}
		
		return chkInterstitialAd;
	}
	
	private void showAd(boolean chkInterstitialAd) {
		// showInterstitialAd has already incremented loadAdCnt by this point. So the first ad
		// (count 1) and counts 3 and 5 go to Interstitial, while counts 2 and 4 go to
		// InterstitialAd.
		if (chkInterstitialAd) {
			//Even number means GAdmob else Smaato
			if ((this.loadAdCnt % 2)==0) {
				// Create the interstitial.
				interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
						
				// Create ad request.
				AdRequest adRequest = new AdRequest.Builder().build();
		
				// Begin loading your interstitial.
				interstitial.loadAd(adRequest);
				
				interstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
				        // Shows the interstitial as soon as it loads. A failed load is ignored, so
				        // that ad is never seen, but the count is still spent.
				        if (interstitial.isLoaded()) {
				        	interstitial.show();
				        }
                    }           
					
                    @Override	
                    public void onAdFailedToLoad(int errorCode) { 
					}           
                    
                    @Override	
                    public void onAdOpened() {
					}           
                    
                    @Override	
                    public void onAdClosed() {
					}           
                    @Override	
                    public void onAdLeftApplication() {
					}
                });

			}
			else {
				// Create the interstitial.
				smaatoInterstitial = new Interstitial(this);
				smaatoInterstitial.getAdSettings().setPublisherId(1100003701);
				smaatoInterstitial.getAdSettings().setAdspaceId(130015140);
				smaatoInterstitial.asyncLoadNewBanner();
				
				smaatoInterstitial.setInterstitialAdListener(new InterstitialAdListener() {


                    @Override
                    public void onWillOpenLandingPage() {
                    }

                    @Override
                    public void onWillShow() {
                    }

                    @Override
                    public void onWillClose() {
                    }

                    @Override
                    public void onReadyToShow() {
                        // The second library follows the same pattern: the ad is shown from the
                        // ready callback, not right after asyncLoadNewBanner.
                        if (smaatoInterstitial.isInterstitialReady()) {
                        	smaatoInterstitial.show();
                        }
                    }

                    @Override
                    public void onFailedToLoadAd() {
                    }
                });			
			}			
		}
	}

	private void init(Bundle savedInstanceState) {
		m_resources = getResources();
		
		m_scrollview = (ScrollView)findViewById(R.id.scrollView);
		
		m_btnSetupStock = (Button)findViewById(R.id.btnSetupStock);
		m_btnSetupStock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(StockTracker.this, StockTrackerSetup.class);
				startActivity(intent);
			}
		});
		
		m_btnViewStock = (Button)findViewById(R.id.btnViewStock);
		m_btnViewStock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(StockTracker.this, StockTrackerView.class);
				startActivity(intent);
			}
		});
		
		m_btnExit = (Button)findViewById(R.id.btnExit);
		m_btnExit.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			    finish();
		    }
		});
		
		// The top slot holds adView and adView5, and the bottom slot holds adView2 and adView4.
		// Only one view per slot is visible at a time, starting with adView and adView2. adView4
		// and adView5 are not in the layout, so they are added with params that center them.
		adView = (AdView)findViewById(R.id.adView);
		adView2 = (BannerView)findViewById(R.id.adView2);
		adView3 = new AppBrainBanner(this);
		adView4 = new com.facebook.ads.AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
		adView5 = (AdcashBannerView) this.getLayoutInflater().inflate(R.layout.adcash, null);
		adView5.setAdUnitId("YOUR_AD_UNIT_ID");
			
		RelativeLayout rlTop = (RelativeLayout)findViewById(R.id.rlTop);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.CENTER_IN_PARENT);
	    rlTop.addView(adView5, params);

		RelativeLayout rlBottom = (RelativeLayout)findViewById(R.id.rlBottom);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    params.addRule(RelativeLayout.CENTER_IN_PARENT);	    
	    rlBottom.addView(adView4, params);	    
		
	    adView.setVisibility(View.VISIBLE);
	    adView5.setVisibility(View.GONE);
	    					
	    adView2.setVisibility(View.VISIBLE);
	    adView4.setVisibility(View.GONE);
	    	    
	    // All four banners load at once, so the hidden ones already have content when the runnable
	    // swaps them in.
	    adView.loadAd(new AdRequest.Builder().build());
	    adView2.asyncLoadNewBanner();
		adView4.loadAd();
		adView5.loadAd();

		m_handler = new Handler();
		// swaps the top and bottom banners every 15 seconds
		m_runnable = new Runnable() {
			public void run() {
				try {
				    // A pair swaps only if one of its views is visible; if neither is visible, the
				    // pair stays hidden.
				    if (adView.getVisibility()==View.VISIBLE) { 
				        adView.setVisibility(View.GONE);
				        adView5.setVisibility(View.VISIBLE);
				    }		    
				    else if (adView5.getVisibility()==View.VISIBLE) {
				        adView5.setVisibility(View.GONE);
				        adView.setVisibility(View.VISIBLE);				    	
				    }

		    		if (adView2.getVisibility()==View.VISIBLE) { 
		    			adView2.setVisibility(View.GONE);
		    	        adView4.setVisibility(View.VISIBLE);
				    }		    
				    else if (adView4.getVisibility()==View.VISIBLE) {
		    			adView4.setVisibility(View.GONE);
		    	        adView2.setVisibility(View.VISIBLE);
				    }
											
					// Reposting from inside run keeps the rotation going. A NullPointerException
					// returns before this line, which ends the cycle.
					m_handler.postDelayed(m_runnable, 15000);
				}
				catch(NullPointerException npe) {
					return;
				}
			}			
		};
		// This first post starts the cycle 15 seconds after creation.
		m_handler.postDelayed(m_runnable, 15000);
		
		AppBrain.init(this);	
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because its findViewById calls read views from it.
        setContentView(R.layout.main);
		init(savedInstanceState);
		showAd(showInterstitialAd());
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
    
	@Override
	public void onStart () {
		super.onStart();
	}
	
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onPause() {   	
    	// Only the banner in adView is paused and resumed with the activity.
    	adView.pause();
    	super.onPause();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	adView.resume();
    }
    
	@Override
	public void onDestroy() {
	    if (m_handler!=null) {
	        // Removing the pending callback stops the runnable from touching views after the
	        // activity is gone.
	        m_handler.removeCallbacks(m_runnable);
	    }
		adView.destroy();
		
        	// isFinishing is true after finish() from Exit, the menu or back, but false when the
        	// system destroys the activity to re-create it. So this interstitial appears only on a
        	// real exit.
        	if (isFinishing()) {
       			AppBrain.getAds().showInterstitial(this);
        	}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		boolean res = super.onCreateOptionsMenu(menu);
		// Ids 0 and 1 are the values onOptionsItemSelected checks.
		menu.add(Menu.NONE, 0, Menu.NONE, m_resources.getString(R.string.about));
		menu.add(Menu.NONE, 1, Menu.NONE, m_resources.getString(R.string.exit));		
		return res;    	
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The result from super is returned for both items.
		boolean res = super.onOptionsItemSelected(item);
		
		if (item.getItemId()==0) {
			final AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle(m_resources.getString(R.string.app_name));
			builder.setMessage(m_resources.getString(R.string.about_msg));
			// Because it is not cancelable, the about box closes only through its OK button.
			builder.setCancelable(false);
			builder.setPositiveButton(m_resources.getString(R.string.ok), 
					new AlertDialog.OnClickListener()
					{
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.dismiss();
				}
					});
			
			builder.show();
		}		
		
		else if (item.getItemId()==1) {
			finish();
		}
		
		return res;
	}	
}
