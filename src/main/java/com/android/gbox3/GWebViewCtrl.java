/*
 * Keeps native WebViews keyed by a string id and creates, places and removes them on GBox3's
 * handler thread. CreateWeb and DelObj only post runnables. OnCreateWeb reuses the view for an id
 * or builds one with zoom and JavaScript on, adds it to the shared layout and records it. Before
 * each navigation it sends the URL, escaped by quoteArg, to GBox3Lib.CallBack under the
 * id-prefixed event name.
 */
package com.android.gbox3;

import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class GWebViewCtrl {

	/**
	 * One view per id, so a repeated CreateWeb with the same id only moves or reloads the existing
	 * view.
	 */
	private static Map<String,WebView> webViews = new HashMap<String,WebView>();

	public static void CreateWeb(final String idstr,final String url,final int x,final int y,final int w,final int h){
		Runnable mRunnable = new Runnable(){
		    public void run()
		    {
		    	OnCreateWeb(idstr,url,x,y,w,h);
		    }
		};	
		// webViews is only touched in posted runnables, so all access runs in order on the handler's
		// thread.
		GBox3.handler.post(mRunnable);
		
	}
	
	private static void OnCreateWeb(final String idstr,final String url,final int x,final int y,final int w,final int h){
		
		WebView pwebview = null;
			pwebview = webViews.get(idstr);	
			
			if(pwebview == null){
				pwebview = new WebView(GBox3.pGBox3);
				
			
				WebSettings settings = pwebview.getSettings();
				settings.setSupportZoom(true);
				settings.setJavaScriptEnabled(true);
				pwebview.setWebViewClient( 
	                    new WebViewClient() { 
	                    		// Notify the script side before navigating, then load in this same view
	                    		public boolean shouldOverrideUrlLoading(WebView view, String url){
	                    			
	                    			GBox3Lib.CallBack(idstr + "OnWebBeforeNavigate","\"" + quoteArg(url) + "\"");
	                                    view.loadUrl(url); 
	                                    // Returning true marks the navigation as handled here, so
	                                    // the loadUrl call above is what loads the page.
	                                    return true; 
	                            } 
	                    }
	                );
		    	
				GBox3.s_Layout.addView(pwebview);
				webViews.put(idstr, pwebview);
				
				
			}//if	
		
		
		
		// A w of zero or less keeps the current size and position; for example x=10, y=20, w=300,
		// h=200 gives a 300x200 view offset 10 left and 20 down.
		if(w > 0){
			ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(w, h);
			RelativeLayout.LayoutParams mparam;	
		 	margin.setMargins(x, y, 0, 0);
			mparam = new RelativeLayout.LayoutParams(margin);
			pwebview.setLayoutParams(mparam);
		}//if
		
		// An empty url keeps the current page, so a call can just reposition.
		if(!url.isEmpty()){
			pwebview.loadUrl(url);
		}//if
		
		
	}
	
	/**
	 * Other control characters and U+2028/U+2029 become percent escapes, e.g. char 0x01 becomes
	 * %01.
	 */
	private static String quoteArg(String s){
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if(c < 0x20 || c == 0x2028 || c == 0x2029){
						sb.append(String.format("%%%02X", (int)c));
					}else{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
	
	public static void DelObj(final String idstr){
		Runnable mRunnable = new Runnable(){
		    public void run()
		    {
		    	
				WebView pwebview = webViews.get(idstr);
					
				// Unknown ids are ignored, so a second delete does nothing.
				if(pwebview != null){
					ViewGroup parent = ((ViewGroup)pwebview.getParent());
					parent.removeView(pwebview);
					pwebview.destroy();
					webViews.remove(idstr);
				}
		    }
		};	
		GBox3.handler.post(mRunnable);		
	}	
}//class
