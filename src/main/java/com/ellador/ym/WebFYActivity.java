/*
 * Runs an in-app browser that watches the resources its WebView loads, collects downloadable video
 * URLs into videolist, and lets the user save them into a YMDownloader folder. Direct .mp4
 * requests and two CDN URL patterns are captured in onLoadResource. .m3u8 playlists and two
 * host-specific metadata endpoints are fetched through JsonTriggFY tasks and parsed, and the page
 * HTML is passed to FYTrigger through a JavaScript bridge. Each capture switches the fab icon,
 * sets downloadUrl and calls getFileLength, which fills the shared static fileSizeMap from a
 * worker thread. The list panel shows videolist through FYVideoAdapter, and a click on an item
 * runs DownloadFileAsync, which ends with a notification.
 */
package com.ellador.ym;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebFYActivity extends AppCompatActivity {

	private WebView webView;
	private EditText txtSearch;
	/**
	 * Only one of these three panels is VISIBLE at a time; every panel switch sets all three
	 * explicitly.
	 */
	private LinearLayout lyDownloaded, lyWebView, lyVideos;
	private ImageButton fab;
	/**
	 * downloadUrl is the most recently captured video URL, or null after a page start or a return
	 * to the browser; the fab reacts only while it is non-null.
	 */
	private String currentimagepath, pathfolder, defaultUserAgent, downloadUrl;
	// to get html content
	private boolean isRun;
	/**
	 * Ids of metadata requests still in flight, so a page that starts twice does not fetch the
	 * same id twice; each id is removed once its response has been handled.
	 */
	private ArrayList<String> listDailyControl = new ArrayList<String>();
	/**
	 * Handed to every FYTrigger run together with videolist, so the same list instance persists
	 * across HTML scans.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	private ArrayList<String> listImagespath;
	/**
	 * Extra data per video URL (length, poster, title). It is public and static, so it outlives
	 * this activity. Writes here happen from worker threads and UI callbacks, so every write in
	 * this class is done inside synchronized (fileSizeMap).
	 */
	public static HashMap<String, UrlExtFYData> fileSizeMap = new HashMap<String, UrlExtFYData>();

	/**
	 * Videos captured during this activity's life; entries are only ever added, and the list
	 * adapter displays this same instance.
	 */
	private ArrayList<VideoUrlFYData> videolist = new ArrayList<>();
	/**
	 * Created on the first loadCaughtVideos call and only notified after that.
	 */
	FYVideoAdapter adapter;
	// progressdialog
	private ProgressDialog barProgressDialog;

	/**
	 * Bitmap cache sized in kilobytes, handed out through getMemoryCache; nothing in this class
	 * puts entries into it.
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_fy);
		// The start page comes from the launching intent's "URL" extra and is loaded at the end of
		// onCreate, after every listener and the user agent are in place.
		String url = getIntent().getStringExtra("URL");

		fab = (ImageButton) findViewById(R.id.fab);
		fab.setImageResource(R.mipmap.nodown);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Does nothing until a video has been captured since the last page start or
					// return to the browser.
					if (downloadUrl != null) {
						lyWebView.setVisibility(View.GONE);
						lyDownloaded.setVisibility(View.VISIBLE);
						lyVideos.setVisibility(View.GONE);
						webView.pauseTimers();
						webView.onPause();
						hideKeyboard(WebFYActivity.this);
						// Must run before the adapter is read below: on the first click it creates
						// the adapter and attaches it to the list, so getAdapter would otherwise
						// return null.
						loadCaughtVideos();
						ListView listView = (ListView) findViewById(R.id.listview);

						FYVideoAdapter videoAdapter = (FYVideoAdapter) listView
								.getAdapter();
						// Can be -1 when no entry contains downloadUrl; any exception from
						// selecting it is swallowed by the catch.
						int index = indexOfVideo(downloadUrl);
						videoAdapter.setSelectedIndex(index);
						listView.setSelection(index);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// Example: a 256 MB heap limit gives maxMemory 262144 KB and a cache of 32768 KB, one
		// eighth of the heap.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Reports sizes in kilobytes so they use the same unit as cacheSize.
				return bitmap.getByteCount() / 1024;
			}
		};

		webView = (WebView) findViewById(R.id.webView);
		// The name "HTMLOUT" must match the object called in the javascript: URL built by
		// getHtmlContent.
		webView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
		webView.getSettings().setJavaScriptEnabled(true);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progresbar);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				// isRun stays true from the extraction request until FYTrigger finishes, so a page
				// with many resources causes one HTML scan at a time instead of one per resource.
				if (!isRun) {
					getHtmlContent(view);
				}

				// Matching is done on a lowercased copy, while the original URL is the one stored,
				// so the case of the downloaded address is kept.
				if (url.toLowerCase().endsWith(".mp4")) {

					fab.setImageResource(R.mipmap.yesdown);
					downloadUrl = url;
					// An entry counts as already present when its stored URL contains the new one,
					// so a URL that is a substring of an earlier capture is not added again.
					boolean isFound = false;
					for (VideoUrlFYData videoUrlData : videolist) {
						if (videoUrlData.getUrl().contains(url)) {
							isFound = true;
							break;
						}
					}
					if (!isFound) {
						VideoUrlFYData videoUrlData = new VideoUrlFYData();
						videoUrlData.setUrl(url);
						videolist.add(videoUrlData);
					}
					// Runs on every sighting, even for known URLs, so the stored length is
					// refreshed each time.
					getFileLength(url);
				} else if (url.toLowerCase().contains(".fbcdn.net/")
						&& url.toLowerCase().contains(".mp4?")) {

					fab.setImageResource(R.mipmap.yesdown);
					downloadUrl = url;

					// Strips range parameters so the byte-range requests for one video collapse
					// into one entry: "v.mp4?a=1&bytestart=0&byteend=999" becomes "v.mp4?a=1".
					int index = url.indexOf("&bytestart=");
					if (index != -1) {
						downloadUrl = url.substring(0, index);
					}

					boolean isFound = false;
					for (VideoUrlFYData videoUrlData : videolist) {
						if (videoUrlData.getUrl().contains(downloadUrl)) {
							isFound = true;
							break;
						}
					}
					if (!isFound) {
						VideoUrlFYData videoUrlData = new VideoUrlFYData();
						videoUrlData.setUrl(downloadUrl);
						videolist.add(videoUrlData);
					}
					getFileLength(downloadUrl);
				} else if (url.toLowerCase().contains(".cdninstagram.com/")
						&& url.toLowerCase().contains(".mp4?")) {

					fab.setImageResource(R.mipmap.yesdown);
					downloadUrl = url;

					boolean isFound = false;
					for (VideoUrlFYData videoUrlData : videolist) {
						if (videoUrlData.getUrl().contains(url)) {
							isFound = true;
							break;
						}
					}
					if (!isFound) {
						VideoUrlFYData videoUrlData = new VideoUrlFYData();
						videoUrlData.setUrl(url);
						videolist.add(videoUrlData);
					}
					getFileLength(url);
				} else if (url.toLowerCase().endsWith(".m3u8")) {
					// The playlist body is fetched in the background and parsed in onPostExecute,
					// so this capture finishes after onLoadResource has returned.
					JsonTriggFY httpTrigger = new JsonTriggFY(url) {
						@Override
						protected void onPostExecute(String s) {

							try {
								String[] dizi = s.split("\n");
								String newUrl;
								// Lines are scanned from last to first, and the loop stops at the
								// first match, so the last ".mp4.m3u8" line in the playlist wins.
								for (int i = dizi.length - 1; i >= 0; i--) {
									newUrl = dizi[i];
									if (newUrl.contains(".mp4.m3u8")) {
										newUrl = newUrl.replace(".mp4.m3u8",
												".mp4");
										String[] diziUrl = url.split("/");
										newUrl = url.replace(
												diziUrl[diziUrl.length - 1], "")
												+ newUrl;

										fab.setImageResource(R.mipmap.yesdown);
										downloadUrl = newUrl;
										boolean isFound = false;
										for (VideoUrlFYData videoUrlData : videolist) {
											if (videoUrlData.getUrl().contains(
													newUrl)) {
												isFound = true;
												break;
											}
										}
										if (!isFound) {
											VideoUrlFYData videoUrlData = new VideoUrlFYData();
											videoUrlData.setUrl(newUrl);
											videolist.add(videoUrlData);
										}
										getFileLength(newUrl);
										break;
									}

								}

							} catch (Exception e) {
								// A null or unparsable body ends here, and no video is captured.
								e.printStackTrace();
							}
							super.onPostExecute(s);
						}

					};
					httpTrigger.execute();
				}

				super.onLoadResource(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				// Keeps the address bar in step with every navigation, including redirects and
				// link clicks.
				txtSearch.setText(url);
				// A blocked host is reported and the page is left with goBack before the progress
				// bar, user agent or capture state are touched.
				if (isYtoube(url,WebFYActivity.this)){

					Toast.makeText(WebFYActivity.this, getString(R.string.notsupported), Toast.LENGTH_LONG)
							.show();
					webView.goBack();

				} else{
				progressBar.setVisibility(View.VISIBLE);
				applyUserAgent(view, url);
				fab.setImageResource(R.mipmap.nodown);
				// Clears the previous page's capture so the fab no longer points at a video from
				// another page.
				downloadUrl = null;

				if (isDaily(url, WebFYActivity.this)) {
					String[] dizi = url.split("/");
					if (dizi.length >= 2 && "video".equals(dizi[dizi.length - 2])) {
						getDailyJson(dizi[dizi.length - 1]);
					}
				}
				super.onPageStarted(view, url, favicon);}

			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
															  String url) {
				// The request itself is never replaced, because super's result is always returned;
				// getVim only starts a separate fetch of the same URL.
				if (url != null) {
					if (url.contains("player.vimeo.com/video")) {
						getVim(url);
					}
				}
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The progress bar is hidden both on finish and on error, so a failed load does
				// not leave it spinning.
				progressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request,
										WebResourceError error) {
				progressBar.setVisibility(View.GONE);
				super.onReceivedError(view, request, error);
			}

		});
		txtSearch = (EditText) findViewById(R.id.txtSearch);
		txtSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only the ENTER key on ACTION_DOWN is handled. On a blocked address, handled
				// stays false and the key event continues to the default handling.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							String str = txtSearch.getText().toString();

							if (isYtoube(str,WebFYActivity.this)){

								Toast.makeText(WebFYActivity.this, getString(R.string.notsupported), Toast.LENGTH_LONG)
										.show();

							}
							else {
								if (str.toLowerCase().startsWith("http")
										|| str.toLowerCase().startsWith("www")) {

									webView.loadUrl(str.toLowerCase().startsWith("www") ? "http://" + str : str);

								} else {
									// Encodes everything except spaces, then turns spaces into
									// '+': "cats & dogs" becomes "cats+%26+dogs" before it is put
									// into the video search URL.
									str = Uri.encode(str, " ").replace(" ", "+");
									String url = String
											.format("http://google.com/search?tbm=vid&q=%s -youtube -site:youtube.com",
													str);
									webView.loadUrl(url);
								}
								hideKeyboard(WebFYActivity.this);
								handled = true;
							}

							break;

						default:
							break;
					}
				}
				return handled;
			}
		});

		ImageButton btBack = (ImageButton) findViewById(R.id.btBack);
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {

					if (webView != null) {
						if (webView.canGoBack()) {
							webView.goBack();

							if (txtSearch != null) {
								// Reads getUrl right after goBack, which may still return the old
								// address; onPageStarted sets the field again once the back
								// navigation begins.
								txtSearch.setText(webView.getUrl());
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		lyWebView = (LinearLayout) findViewById(R.id.lyWebView);
		lyDownloaded = (LinearLayout) findViewById(R.id.lyDownloaded);
		lyVideos = (LinearLayout) findViewById(R.id.lyVideos);
		ImageButton btBrowser = (ImageButton) findViewById(R.id.btBrowser);
		ImageButton btVideos = (ImageButton) findViewById(R.id.btVideos);
		ImageButton btDownloaded = (ImageButton) findViewById(R.id.btDownloaded);
		btBrowser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				showWebView();

			}
		});
		btDownloaded.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					lyWebView.setVisibility(View.GONE);
					lyDownloaded.setVisibility(View.VISIBLE);
					lyVideos.setVisibility(View.GONE);
					webView.pauseTimers();
					webView.onPause();
					hideKeyboard(WebFYActivity.this);
					loadCaughtVideos();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		btVideos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					webView.pauseTimers();
					webView.onPause();
					hideKeyboard(WebFYActivity.this);
					// Timers are paused before the other activity starts, and onResume restarts
					// them when this activity returns.
					Intent intent = new Intent(getBaseContext(), MediasFYActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		// The user agent is chosen before the first load so that the very first request already
		// carries it.
		applyUserAgent(webView, url);
		webView.loadUrl(url);
		txtSearch.setText(url);
		lyWebView.setVisibility(View.VISIBLE);
		lyDownloaded.setVisibility(View.GONE);
		lyVideos.setVisibility(View.GONE);

		View view = getWindow().getDecorView().getRootView();
		// Attaches the banner to the root view, so it has to run after setContentView.
		AdFYmob.createLoadBanner(this, view);

		// Counts this opening toward the interstitial schedule.
		addClickCountInterstitial();

	}

	public LruCache<String, Bitmap> getMemoryCache() {
		return mMemoryCache;
	}

	/**
	 * Acts only on API 19 and above. URLs containing the s6+s4 fragment get a fixed mobile
	 * user-agent string; all others get the device default, fetched once and cached in
	 * defaultUserAgent. The setting is written only when it differs, so repeated page starts do
	 * not rewrite it.
	 */
	private void applyUserAgent(WebView webView, String url) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (url.contains(JsonTriggFY.s6
					+ JsonTriggFY.s4)) {
				if (!"Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19"
						.equals(webView.getSettings().getUserAgentString())) {

					webView.getSettings()
							.setUserAgentString(
									"Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");

				}
			} else {
				if (defaultUserAgent == null) {
					defaultUserAgent = WebSettings.getDefaultUserAgent(this);
				}
				if (defaultUserAgent != null
						&& !defaultUserAgent.equals(webView.getSettings()
						.getUserAgentString())) {

					webView.getSettings().setUserAgentString(defaultUserAgent);
				}
			}

		}

	}

	// Show web browser
	private void showWebView() {
		try {
			lyWebView.setVisibility(View.VISIBLE);
			lyDownloaded.setVisibility(View.GONE);
			lyVideos.setVisibility(View.GONE);
			txtSearch.requestFocus();
			webView.resumeTimers();
			webView.onResume();
			fab.setImageResource(R.mipmap.nodown);
			downloadUrl = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Position of the captured video whose url matches, or -1
	private int indexOfVideo(String url) {
		// Uses the same contains rule as the duplicate checks, so it finds the entry that was
		// treated as a match when the URL was captured.
		for (int i = 0; i < videolist.size(); i++) {
			if (videolist.get(i).getUrl().contains(url)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Opens a connection on a new thread only to read Content-Length, and stores it under the
	 * exact URL string so metadata written by getDailyJson or getVim lands in the same
	 * UrlExtFYData. Failures are only printed.
	 */
	public void getFileLength(final String url) {
		try {


			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						URL url_ = new URL(url);
						URLConnection connection = url_.openConnection();
						connection.connect();

						// Content-Length is -1 when the server does not send it, and that -1 is
						// stored as is.
						int length = connection.getContentLength();
						synchronized (fileSizeMap) {
							if (fileSizeMap.containsKey(url)) {
								fileSizeMap.get(url).setFileLength(length);
							} else {
								UrlExtFYData urlExtData = new UrlExtFYData();
								urlExtData.setFileLength(length);
								fileSizeMap.put(url, urlExtData);
							}
						}
						((HttpURLConnection) connection).disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
			thread.start();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Asks a metadata endpoint about the video id taken from the page URL, picks an mp4 stream
	 * from its "qualities", and records the stream together with its poster and title.
	 */
	private void getDailyJson(final String dailyName) {

		String url_ = "https://www." + JsonTriggFY.s1
				+ JsonTriggFY.s3 + ".com/player/metadata/video/"
				+ dailyName + "?embedder=http%3A%2F%2Fwww."
				+ JsonTriggFY.s1 + JsonTriggFY.s3
				+ ".com%2F&integration=inline";
		// A second call for an id whose request is still pending returns without building a
		// request.
		if (!listDailyControl.contains(dailyName)) {
			listDailyControl.add(dailyName);
			JsonTriggFY jsonTriggFY = new JsonTriggFY(url_) {
				@Override
				protected void onPostExecute(String s) {
					super.onPostExecute(s);
					try {
						JSONObject reader = new JSONObject(s);
						String posterUrl = reader.getString("poster_url");
						String title = reader.getString("title");
						JSONObject jsonObject = reader.getJSONObject("qualities");
						// Only the array of the last key the iterator yields is kept; arrays under
						// earlier keys are overwritten and never examined.
						Iterator<String> iter = jsonObject.keys();
						JSONArray jsonArray = null;
						while (iter.hasNext()) {
							String key = iter.next();
							jsonArray = jsonObject.getJSONArray(key);
						}
						JSONObject jObject = null;
						String url;
						if (jsonArray != null) {
							// The array is walked from its end, and the first "video/mp4" entry
							// found there is taken, so later entries win over earlier ones.
							for (int i = jsonArray.length() - 1; i >= 0; i--) {
								jObject = jsonArray.getJSONObject(i);
								if ("video/mp4".equals(jObject.getString("type"))) {
									url = jObject.getString("url");
									fab.setImageResource(R.mipmap.yesdown);
									downloadUrl = url;
									boolean isFound = false;
									for (VideoUrlFYData videoUrlData : videolist) {
										if (videoUrlData.getUrl().contains(downloadUrl)) {
											isFound = true;
											break;
										}
									}
									if (!isFound) {
										VideoUrlFYData videoUrlData = new VideoUrlFYData();
										videoUrlData.setUrl(downloadUrl);
										videolist.add(videoUrlData);
									}

									// Poster and title are merged into an existing entry, because
									// getFileLength may already have created one for this URL.
									synchronized (fileSizeMap) {
										if (fileSizeMap.containsKey(url)) {
											fileSizeMap.get(url)
													.setPosterUrl(posterUrl);
											fileSizeMap.get(url).setTitle(title);
										} else {
											UrlExtFYData urlExtData = new UrlExtFYData();
											urlExtData.setPosterUrl(posterUrl);
											urlExtData.setTitle(title);
											fileSizeMap.put(url, urlExtData);
										}
									}

									getFileLength(url);

									break;
								}

							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Runs after the catch as well, so a failed response still frees the id for a
					// later retry.
					listDailyControl.remove(dailyName);
				}
			};
			jsonTriggFY.execute();

		}

	}

	/**
	 * Parses the player config returned for a player URL. Only the first "progressive" entry is
	 * used, and only when its mime is video/mp4. The poster comes from video.thumbs.base and the
	 * title from video.title. A missing key throws JSONException, which is caught, and nothing is
	 * recorded.
	 */
	private void getVim(final String url_) {

		JsonTriggFY jsonTriggFY = new JsonTriggFY(url_) {
			@Override
			protected void onPostExecute(String s) {
				super.onPostExecute(s);
				try {
					JSONObject reader = new JSONObject(s);
					JSONObject jsonObjectRequest = reader
							.getJSONObject("request");
					JSONObject jsonObjectsFiles = jsonObjectRequest
							.getJSONObject("files");

					JSONArray jsonArray = jsonObjectsFiles
							.getJSONArray("progressive");

					if (jsonArray.length() > 0) {

						JSONObject jObject = jsonArray.getJSONObject(0);

						JSONObject jsonObjectVideo = reader
								.getJSONObject("video");
						JSONObject jsonObjectThumbs = jsonObjectVideo
								.getJSONObject("thumbs");

						String posterUrl = jsonObjectThumbs.getString("base");
						String title = jsonObjectVideo.getString("title");

						if ("video/mp4".equals(jObject.getString("mime"))) {
							String url = jObject.getString("url");

							fab.setImageResource(R.mipmap.yesdown);
							downloadUrl = url;
							boolean isFound = false;
							for (VideoUrlFYData videoUrlData : videolist) {
								if (videoUrlData.getUrl()
										.contains(downloadUrl)) {
									isFound = true;
									break;
								}
							}
							if (!isFound) {
								VideoUrlFYData videoUrlData = new VideoUrlFYData();
								videoUrlData.setUrl(downloadUrl);
								videolist.add(videoUrlData);
							}

							synchronized (fileSizeMap) {
								if (fileSizeMap.containsKey(url)) {
									fileSizeMap.get(url).setPosterUrl(posterUrl);
									fileSizeMap.get(url).setTitle(title);
								} else {
									UrlExtFYData urlExtData = new UrlExtFYData();
									urlExtData.setPosterUrl(posterUrl);
									urlExtData.setTitle(title);
									fileSizeMap.put(url, urlExtData);
								}
							}
							getFileLength(url);

						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		jsonTriggFY.execute();

	}

	// Check is it daily
	public static boolean isDaily(String url, Context context) {
		String host = JsonTriggFY.s1
				+ JsonTriggFY.s3;

		if (url.toLowerCase().startsWith("http://" + host)
				|| url.toLowerCase().startsWith("https://www." + host)
				|| url.toLowerCase().startsWith("https://" + host)
				|| url.toLowerCase().startsWith("http://www." + host)) {
			return true;
		} else {
			return false;
		}

	}

	// Check is it vim
	public static boolean isVim(String url, Context context) {
		// Uses the same four prefixes as isDaily, with the s11+s10 host.
		String host = JsonTriggFY.s11
				+ JsonTriggFY.s10;

		if (url.toLowerCase().startsWith("http://" + host)
				|| url.toLowerCase().startsWith("https://www." + host)
				|| url.toLowerCase().startsWith("https://" + host)
				|| url.toLowerCase().startsWith("http://www." + host)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isYtoube(String url, Context context) {
		boolean found = false;
		try {

			String host = JsonTriggFY.s9
					+ JsonTriggFY.s8;

			if (url.toLowerCase().startsWith("http://" + host)
					|| url.toLowerCase().startsWith("https://www." + host)
					|| url.toLowerCase().startsWith("https://" + host)
					|| url.toLowerCase().startsWith("http://www." + host)) {

				found = true;

			} else if (url.toLowerCase().startsWith("http://m." + host)
					|| url.toLowerCase().startsWith("https://www.m." + host)
					|| url.toLowerCase().startsWith("https://m." + host)
					|| url.toLowerCase().startsWith("http://www.m." + host)) {
				found = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return found;
	}

	/**
	 * Builds the caught-videos adapter the first time, including its download click handler; after
	 * that, calls only refresh the view from videolist.
	 */
	private void loadCaughtVideos() {
		// Show the caught videos in the list

		if (adapter == null) {
			adapter = new FYVideoAdapter(this, videolist);
			adapter.setCustomEventListener(new IImgFYClick() {
				@Override
				public void OnClick(String url) {
					try {

						// A URL without ".mp4" takes its last 16 characters, then whatever follows
						// the last slash in them; for ".../v/ABCDEFGHIJKLMNOPQRST", the file name
						// is "EFGHIJKLMNOPQRST".
						if (!url.contains(".mp4")) {
							String fileName = url;
							fileName = fileName.substring(Math.max(0, fileName.length() - 16));
							fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
							startDownload(url, fileName);
						} else {
							String fileName = url;
							if (url.contains(".fbcdn.net/")) {
								// For the two CDN patterns, the query string is removed, so
								// "…/abc.mp4?x=1" gives "abc.mp4" once the part after the last
								// slash is taken.
								String[] dizi = fileName.split("\\?");
								if (dizi.length > 0) {
									fileName = dizi[0];
								}
							} else if (url.contains(".cdninstagram.com/")) {
								String[] dizi = fileName.split("\\?");
								if (dizi.length > 0) {
									fileName = dizi[0];
								}
							} else  if (url
									.contains(JsonTriggFY.s1
											+ JsonTriggFY.s3)) {

								// URLs on the s1+s3 host get ".mp4" appended before the name after
								// the last slash is taken.
								fileName = fileName + ".mp4";

							}
							fileName = fileName.substring(fileName.lastIndexOf("/") + 1);

							startDownload(url, fileName);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void OnLongClick(String url) {

				}
			});

			adapter.notifyDataSetChanged();
			ListView listView = (ListView) findViewById(R.id.listview);
			// The initial selection is set only on this first build; afterwards the fab handler
			// sets it.
			if (downloadUrl != null) {
				int index = indexOfVideo(downloadUrl);

				adapter.setSelectedIndex(index);

			}
			listView.setAdapter(adapter);

		} else {
			adapter.notifyDataSetChanged();
		}
	}

	class MyJavaScriptInterface {

		/**
		 * Called from page JavaScript with the whole document HTML. Each call starts a new
		 * FYTrigger scan over list and videolist.
		 */
		@JavascriptInterface
		public void processHTML(String html) {
			// process the html as needed by the app
			FYTrigger trigger = new FYTrigger(list, videolist) {
				@Override
				protected void onPostExecute(String s) {
					super.onPostExecute(s);
					// Clearing the flag lets the next loaded resource ask for the HTML again, so
					// scans repeat as the page keeps loading.
					isRun = false;
					if (videolist.size() > 0) {
						// The fab is switched on when videolist has any entry at all, which can
						// include videos from earlier pages.
						fab.setImageResource(R.mipmap.yesdown);
					}
				}
			};
			trigger.execute(html);
		}
	}

	private void getHtmlContent(WebView view) {
		// Set before the JavaScript call, so resources that load while the scan runs do not start
		// another one.
		isRun = true;
		view.getSettings().setJavaScriptEnabled(true);
		view.loadUrl("javascript:HTMLOUT.processHTML(document.documentElement.outerHTML);");
	}

	@Override
	public void onBackPressed() {
		if (lyWebView.getVisibility() == View.GONE) {
			showWebView();
		} else if (webView.canGoBack()) {
			webView.goBack();
			txtSearch.setText(webView.getUrl());
			showWebView();
		} else {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							try {
								WebFYActivity.super.onBackPressed();
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Do you want exit?")
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener).show();

		}
	}

	/**
	 * Works even when nothing has focus, by borrowing a window token from a temporary view.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Find the currently focused view, so we can grab the correct window
		// token from it.
		View view = activity.getCurrentFocus();
		// If no view currently has focus, create a new one, just so we can grab
		// a window token from it
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Downloads params[0] into the YMDownloader folder under the name params[1] while showing a
	 * modal progress dialog. On failure it keeps the message in error and deletes the partial
	 * file, and on success onPostExecute posts a notification for currentimagepath.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		private String error;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			barProgressDialog = new ProgressDialog(WebFYActivity.this);

			barProgressDialog
					.setTitle(getString(R.string.downloading));
			barProgressDialog.setMessage(getString(R.string.downloadprogress));
			barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			barProgressDialog.setProgress(0);
			barProgressDialog.setMax(100);
			barProgressDialog.show();
			// Not cancelable, so the dialog stays until onPostExecute dismisses it.
			barProgressDialog.setCancelable(false);

		}

		@Override
		protected String doInBackground(String... params) {
			InputStream input = null;
			OutputStream output = null;
			try {

				URL url = new URL(params[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				final int lengthOfFile = connection.getContentLength();

				input = new BufferedInputStream(connection.getInputStream());

				// Files go to external storage when it is mounted and to the app's internal files
				// directory otherwise.
				boolean isSDPresent = Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED);

				if (isSDPresent) {

					File folder = new File(
							Environment.getExternalStorageDirectory()
									+ File.separator + "YMDownloader/");
					if (!folder.exists()) {
						folder.mkdir();
					}
					currentimagepath = Environment
							.getExternalStorageDirectory()
							+ File.separator
							+ "YMDownloader/"
							+ params[1];
					// Checked before the FileOutputStream is opened, so a rejected name never
					// creates a file and output stays null.
					ensureInFolder(folder, currentimagepath);
					output = new FileOutputStream(currentimagepath);

				} else {

					File folder = new File(getApplication().getFilesDir()
							+ File.separator + "YMDownloader/");
					if (!folder.exists()) {
						folder.mkdir();
					}
					currentimagepath = getApplication().getFilesDir()
							+ File.separator + "YMDownloader/" + params[1];
					ensureInFolder(folder, currentimagepath);
					output = new FileOutputStream(currentimagepath);

				}


				// Reads in 1 KB chunks and updates the dialog after each chunk.
				byte[] data = new byte[1024];

				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {

					total += count;
					if (lengthOfFile > 0)
						barProgressDialog.setProgress((int) ((total * 100) / lengthOfFile));

					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
				return null;

			} catch (Exception e) {
				// Falls back to toString when the exception has no message, so onPostExecute
				// always has something to show.
				error = e.getMessage() != null ? e.getMessage() : e.toString();
				try {
					if (input != null)
						input.close();
					if (output != null) {
						output.close();
						// The partial file is removed only when output had been opened; a failure
						// before that leaves no file to delete.
						new File(currentimagepath).delete();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			return null;

		}

		/**
		 * Resolves both paths canonically and requires the target to lie under the folder. A name
		 * such as "../x.mp4" resolves outside the folder and is rejected with an IOException.
		 */
		private void ensureInFolder(File folder, String filePath) throws IOException {
			String base = folder.getCanonicalPath() + File.separator;
			String target = new File(filePath).getCanonicalPath();
			if (!target.startsWith(base)) {
				throw new IOException("Invalid file name");
			}
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);

			try {
				barProgressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// A non-null error means the transfer failed, so the notification is shown only
				// for a completed download.
				if (error != null) {
					Toast.makeText(WebFYActivity.this, error,
							Toast.LENGTH_LONG).show();
				} else {
					try {
						showNotification(currentimagepath);

					} catch (Exception p) {
						Toast.makeText(WebFYActivity.this, p.getMessage(),
								Toast.LENGTH_LONG).show();
						p.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	// Load the downloaded media into the grid
	private void loadVideos() {
		// Resolves the download folder the same way DownloadFileAsync does and fills the grid with
		// the files in it. A click opens the file in a viewer, and a long press shares it.
		try {
			boolean isSDPresent = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);

			if (isSDPresent) {

				File folder = new File(
						Environment.getExternalStorageDirectory()
								+ File.separator + "YMDownloader");
				if (!folder.exists()) {
					folder.mkdir();
				}

				// The external path has no trailing separator while the internal one has one; new
				// File treats both as the same folder.
				pathfolder = Environment.getExternalStorageDirectory()
						+ File.separator + "YMDownloader";

			} else {

				File folder = new File(getApplication().getFilesDir()
						+ File.separator + "YMDownloader/");
				if (!folder.exists()) {
					folder.mkdir();
				}

				pathfolder = getApplication().getFilesDir() + File.separator
						+ "YMDownloader/";

			}

			Picasso.with(getApplicationContext()).setLoggingEnabled(true);

			GridView gv = (GridView) findViewById(R.id.grid_view);

			// getAllImages runs twice, so listImagespath ends up holding the second listing.
			FYVideoListAdapter adapter = new FYVideoListAdapter(this,
					getAllImages(pathfolder), getAllImages(pathfolder));
			adapter.notifyDataSetChanged();

			gv.setAdapter(adapter);

			Toast.makeText(WebFYActivity.this, getString(R.string.longpress),
					Toast.LENGTH_LONG).show();

			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
										int position, long id) {

				}
			});

			gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
											   int position, long id) {
					return true;
				}
			});

			adapter.setCustomEventListener(new IImgFYClick() {
				@Override
				public void OnClick(String url) {
					try {
						openImage(Uri.parse(url).getPath());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void OnLongClick(String url) {
					ArrayList<Uri> fotodizimiz = new ArrayList<Uri>();
					String[] filePaths = {url};
					for (String file : filePaths) {
						File fileIn = new File(file);
						Uri u = Uri.fromFile(fileIn);
						fotodizimiz.add(u);
					}
					repostImage(fotodizimiz);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public ArrayList<String> getAllImages(String path) {
		ArrayList<String> list = null;
		try {
			list = new ArrayList<String>();
			listImagespath = new ArrayList<String>();
			File file = new File(path);
			if (file.isDirectory()) {
				File[] listFile = file.listFiles();
				for (int i = 0; i < listFile.length; i++) {

					list.add("file://" + listFile[i].getAbsolutePath());
					listImagespath.add(listFile[i].getAbsolutePath());

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<String>();
		}
		return list;
	}

	// open a downloaded file
	public void openImage(String filePath) {
		try {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			if (filePath.substring(filePath.length() - 3).equals("mp4")) {
				i.setDataAndType(Uri.fromFile(new File(filePath)), "video/mp4");
			} else {
				i.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
			}
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(WebFYActivity.this, e.getMessage(), Toast.LENGTH_LONG)
					.show();
		}

	}

	// show other repost app
	public boolean repostImage(ArrayList<Uri> fotodizimiz) {

		// Shares the URIs through a system chooser using ACTION_SEND_MULTIPLE.
		Intent paylas = new Intent();
		paylas.setAction(Intent.ACTION_SEND_MULTIPLE);
		paylas.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fotodizimiz);
		if (listImagespath.toString()
				.substring(listImagespath.toString().length() - 3)
				.equals("mp4")) {
			paylas.setDataAndType(Uri.fromFile(new File(listImagespath
					.toString())), "video/mp4");
		} else {
			paylas.setDataAndType(Uri.fromFile(new File(listImagespath
					.toString())), "image/*");
		}
		startActivity(Intent.createChooser(paylas, getString(R.string.appsshare)));
		return true;
	}

	// start download image
	private void startDownload(String url, String filename) {

		new DownloadFileAsync().execute(url, filename);
	}

	// Show notification for downloaded image / when photo downloaded
	public void showNotification(String filepath) {
		// Uses the same mp4 suffix test as openImage to pick the MIME type of the view intent.
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Intent notificationIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(filepath));
		if (filepath.substring(filepath.length() - 3).equals("mp4")) {
			notificationIntent.setDataAndType(Uri.parse("file://" + filepath),
					"video/mp4");
		} else {
			notificationIntent.setDataAndType(Uri.parse("file://" + filepath),
					"image/*");
		}
		// Request code 0 with no flags, so a later notification for another file may reuse this
		// PendingIntent.
		PendingIntent i = PendingIntent.getActivity(getApplicationContext(), 0,
				notificationIntent, 0);
		Notification mNotification = new Notification.Builder(this)
				.setContentTitle(getString(R.string.succesful))
				.setContentText(getString(R.string.downloaddirectory))
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentIntent(i).setSound(soundUri).build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new download's notification replace the previous one.
		notificationManager.notify(0, mNotification);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// pauseTimers and resumeTimers act on all WebViews in the process, so each onPause here is
		// paired with a resume.
		if (webView != null) {
			webView.resumeTimers();
			webView.onResume();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			webView.pauseTimers();
			webView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed after super.onDestroy, and the null check covers an onCreate
		// that failed before the view was found.
		super.onDestroy();
		if (webView != null) {
			webView.destroy();
		}

	}

	/**
	 * Counts activity openings in preferences and loads an interstitial when the stored count
	 * modulo 7 is 1, which happens on the 2nd, 9th, 16th and later openings (counts 1, 8, 15 and
	 * so on). The count resets to 0 near Integer.MAX_VALUE so the increment never overflows.
	 */
	private boolean addClickCountInterstitial() {
		boolean result = false;
		SharedPreferences countSettings = getSharedPreferences("videodownload2", Context.MODE_PRIVATE);
		int count = countSettings.getInt("opened2", 0);
		if ((count % 7) == 1) {
			AdFYmob.createLoadInterstitial(this, null);
		}
		count++;
		if (count >= Integer.MAX_VALUE - 100) {
			count = 0;
		}
		SharedPreferences.Editor edit = countSettings.edit();
		edit.putInt("opened2", count);
		// commit writes the preference synchronously, so the count is saved before onCreate
		// continues.
		edit.commit();
		return result;
	}
}
