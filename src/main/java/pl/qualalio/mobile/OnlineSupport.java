/*
 * Sorts online-only requests from a host bridge by type and answers each one through Reply.done
 * with either a result or an error message. Small requests run on the UI thread, and network or
 * file work runs on a two-thread pool. Portal pages open in a full-screen dialog whose WebView
 * checks navigations, subrequests and downloads through PlayPolicy. Manuals are checked against a
 * SHA-256, cached under the app files directory and shown one page at a time with PdfRenderer.
 * Only one dialog exists at a time, because frame() first calls close(), which releases the
 * WebView, renderer, descriptor and bitmap held in the shared fields.
 */
package pl.qualalio.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class OnlineSupport {
  private static final String BASE = "https://portal.acme.example/";
  interface Event { void send(String id, Object data); }
  interface Reply { void done(String id, Object result, String error); }
  private final Activity activity; private final Event event;
  private final ExecutorService tasks = Executors.newFixedThreadPool(2);
  private Dialog dialog; private WebView portal; private PdfRenderer pdf;
  private ParcelFileDescriptor descriptor; private ImageView image; private Bitmap bitmap;
  /**
   * page is a zero-based page index, and zoom steps through 1, 2 and 3 as a multiple of the screen
   * width.
   */
  private TextView counter; private String pdfBookmark; private int page = 0, zoom = 1; private String lang = "pl";
  /**
   * Any lang other than en, cs, sk, uk or hu falls back to the Polish text, including codes that
   * openServiceReport accepts, such as de.
   */
  private String text(String pl,String en,String cs,String sk,String uk,String hu){ switch(lang){ case "en": return en; case "cs": return cs; case "sk": return sk; case "uk": return uk; case "hu": return hu; default: return pl; } }
  OnlineSupport(Activity a, Event e){ activity=a; event=e; }
  /**
   * Returns false only for types outside the list, so the caller can handle those itself. For
   * every listed type it returns true and answers later through reply, often from a pool thread.
   */
  boolean handle(String id, String type, String payload, Reply reply){
    java.util.List<String> online = Arrays.asList("portal","catalog","manual","keepScreen","report","newsFeed","newsImage","newsLink");
    if(!online.contains(type)) return false;
    try{
      // lang is a shared field, so a later request can change the language of a reply that is
      // still pending. A missing lang gives pl.
      JSONObject o=new JSONObject(payload); lang=o.optString("lang","pl");
      if(type.equals("keepScreen")){activity.runOnUiThread(()->{if(o.optBoolean("enabled"))activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);reply.done(id,new JSONObject(),null);}); return true;}
      // The path must be one of the listed pages, optionally followed by a query and no fragment.
      // For example, "/news.php?id=3" passes and "/news.php#x" fails. BASE's trailing slash is
      // dropped so the result has no double slash.
      if(type.equals("portal")){String p=o.getString("path"); if(!p.matches("/(news\\.php|my_devices\\.php|account\\.php|mobile_recipes\\.php|strefa/|biblioteka/|products\\.php|contact\\.php|support\\.php)(\\?[^#]*)?"))throw new IOException("Invalid portal path"); activity.runOnUiThread(()->{openPortal(BASE.substring(0,BASE.length()-1)+p); reply.done(id,new JSONObject(),null);}); return true;}
      if(type.equals("newsLink")){
        // Only a single leading slash makes the link relative to the portal root. A "//host" form
        // is parsed as given. The check then requires https, a host and no user info.
        String url=o.getString("url"); if(url.startsWith("/")&&!url.startsWith("//")) url=BASE.substring(0,BASE.length()-1)+url; Uri uri=Uri.parse(url);
        if(!"https".equals(uri.getScheme())||uri.getHost()==null||uri.getUserInfo()!=null) throw new IOException("Invalid link");
        String target=url;
        activity.runOnUiThread(()->{try{openPortal(target); reply.done(id,new JSONObject(),null);}catch(Exception e){reply.done(id,null,e.getMessage());}}); return true;
      }
      if(type.equals("report")){
        // Over-long text is refused before any UI work starts.
        String text=o.getString("text"); if(text.length()>10000) throw new IOException("Report too long");
        // ACTION_SENDTO with a mailto URI limits the choice to email apps. When none is installed,
        // startActivity throws and the reply carries a localized hint.
        activity.runOnUiThread(()->{Intent mail=new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:support@acme.example"));
          mail.putExtra(Intent.EXTRA_SUBJECT,"ACME Mobile — "+o.optString("model","Support"));mail.putExtra(Intent.EXTRA_TEXT,text);
          try{activity.startActivity(mail);reply.done(id,new JSONObject(),null);}catch(Exception e){reply.done(id,null,text("Brak aplikacji pocztowej. Skopiuj treść zgłoszenia.","No email app. Copy the report text.","Chybí poštovní aplikace. Zkopírujte hlášení.","Chýba poštová aplikácia. Skopírujte hlásenie.","Немає поштової програми. Скопіюйте звернення.","Nincs levelezőalkalmazás. Másolja ki a jelentést."));}}); return true;
      }
      // newsImage, newsFeed, catalog and manual run on the pool because they do blocking I/O. Any
      // failure inside is replaced by one generic localized message.
      tasks.execute(()->{
        try{
          if(type.equals("newsImage")){
            // The path may hold only letters, digits, underscore, slash and hyphen before a known
            // image extension.
            String p=o.getString("path"); if(!p.matches("/[A-Za-z0-9_/-]+\\.(jpg|jpeg|png|webp)")||p.contains(".."))throw new IOException("Invalid image");
            // Downloads are capped at 1.5 MB. jpg and jpeg both become image/jpeg in the data URL,
            // so the reply can be used directly as an image source.
            byte[] data=download(BASE.substring(0,BASE.length()-1)+p,1500000); String kind=p.endsWith("png")?"png":p.endsWith("webp")?"webp":"jpeg";
            reply.done(id,new JSONObject().put("data","data:image/"+kind+";base64,"+Base64.encodeToString(data,Base64.NO_WRAP)),null); return;
          }
          // The body must parse as a JSON object. Anything else throws and ends in the generic
          // error.
          if(type.equals("newsFeed")){reply.done(id,new JSONObject(new String(download(BASE+"news_feed.php?lang="+URLEncoder.encode(lang,"UTF-8"),1000000),"UTF-8")),null);return;}
          if(type.equals("catalog")){reply.done(id,new JSONObject(new String(download(BASE+"apka/catalog.json",600000),"UTF-8")),null);return;}
          // Any request that reaches this point is a manual request.
          String url=o.getString("url"), sha=o.getString("sha256");
          // The file name must have the form NAME_MAN_XX.pdf under /manual/. The hash must be 64
          // lowercase hex digits, which is the form digest() produces.
          if(!url.matches("https://portal\\.acme\\.example/manual/[A-Za-z0-9_]+_MAN_[A-Z]{2}\\.pdf")||!sha.matches("[a-f0-9]{64}"))throw new IOException("Invalid manual");
          // The cache file is named after the expected hash, so a new hash never reuses an old
          // file. The mkdirs result is ignored, and a failure shows up later when writing.
          File dir=new File(activity.getFilesDir(),"manuals"); dir.mkdirs(); File f=new File(dir,sha+".pdf");
          // The cached copy is reused only while its hash still matches the catalog entry.
          if(!f.exists()||!digest(read(f)).equals(sha)){
            // The size cap matches read(). A hash mismatch here means the catalog entry no longer
            // describes the file on the server.
            byte[] data=download(url,40*1024*1024); if(!digest(data).equals(sha)) throw new IOException("Manual changed. Refresh catalog.");
            // The data is written to a .tmp file and then renamed, so a file named sha.pdf only
            // appears once it is complete.
            File tmp=new File(dir,sha+".tmp"); try(FileOutputStream out=new FileOutputStream(tmp)){out.write(data);}
            if(!tmp.renameTo(f)) throw new IOException("Cannot save manual");
          }
          // The reply reports cached true whether the copy was reused or freshly downloaded.
          activity.runOnUiThread(()->{try{openPdf(f,o.optString("title","ACME"),url);reply.done(id,new JSONObject().put("cached",true),null);}catch(Exception e){reply.done(id,null,e.getMessage());}});
        }catch(Exception e){reply.done(id,null,text("Brak dostępu do materiału. Sprawdź internet lub pobraną kopię.","Content unavailable. Check internet or downloaded copy.","Obsah není dostupný. Zkontrolujte internet nebo staženou kopii.","Obsah nie je dostupný. Skontrolujte internet alebo stiahnutú kópiu.","Матеріал недоступний. Перевірте інтернет або завантажену копію.","A tartalom nem érhető el. Ellenőrizze az internetet vagy a letöltött példányt."));}
      });
    }catch(Exception e){reply.done(id,null,e.getMessage());}
    return true;
  }
  /**
   * Uses the same 40 MB cap as manual downloads. A larger file throws, which handle() turns into
   * the generic error.
   */
  private static byte[] read(File f)throws Exception{ try(FileInputStream i=new FileInputStream(f)){return bytes(i,40*1024*1024);} }
  /**
   * The cap is checked before each write, so the buffer never grows past it. For example, with a
   * limit of 10000, 9000 bytes held and a read of 8192, the total 17192 throws. Exactly reaching
   * the limit is allowed.
   */
  private static byte[] bytes(InputStream in,int limit)throws Exception{ ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] b=new byte[8192]; for(int n;(n=in.read(b))!=-1;){ if(out.size()+n>limit)throw new IOException("Size limit"); out.write(b,0,n);} return out.toByteArray(); }

  /**
   * Each byte becomes two lowercase hex digits, giving 64 characters that compare directly with
   * the validated sha string.
   */
  private static String digest(byte[] bytes)throws Exception{ StringBuilder s=new StringBuilder(); for(byte x:MessageDigest.getInstance("SHA-256").digest(bytes)) s.append(String.format("%02x",x)); return s.toString(); }
  /**
   * Redirects are not followed, so a 3xx answer fails as, for example, "HTTP 302". Only status 200
   * is accepted. The connection is disconnected in every case.
   */
  private static byte[] download(String address,int limit)throws Exception{ HttpURLConnection c=(HttpURLConnection)new URL(address).openConnection(); c.setConnectTimeout(8000); c.setReadTimeout(15000); c.setInstanceFollowRedirects(false); c.setUseCaches(false); try{ if(c.getResponseCode()!=200)throw new IOException("HTTP "+c.getResponseCode()); try(InputStream in=c.getInputStream()){return bytes(in,limit);} }finally{c.disconnect();} }
  /**
   * Converts dp to pixels, rounding to the nearest pixel. For example, at density 2.625, 48 dp
   * gives 126 px.
   */
  private int dp(int v){return Math.round(v*activity.getResources().getDisplayMetrics().density);}

  /**
   * Returns the vertical root, with the header at index 0. Callers add their content after it, and
   * index 1 is the slot directly below the header.
   */
  private LinearLayout frame(String title){
    close(); dialog=new Dialog(activity,android.R.style.Theme_Material_NoActionBar);
    LinearLayout root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.rgb(20,24,25));
    LinearLayout top=new LinearLayout(activity); top.setPadding(dp(12),dp(8),dp(12),dp(8)); top.setGravity(Gravity.CENTER_VERTICAL);
    Button back=new Button(activity); back.setText(text("Wróć","Back","Zpět","Späť","Назад","Vissza")); back.setMinHeight(dp(48)); back.setOnClickListener(v->back());
    top.addView(back,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(52)));
    TextView t=new TextView(activity); t.setText(title); t.setTextColor(Color.rgb(237,197,129)); t.setTextSize(17); t.setMaxLines(2); t.setEllipsize(TextUtils.TruncateAt.END); t.setPadding(dp(10),0,0,0);
    // Cancelling the dialog runs close(), so resources are released on cancel as well. The window
    // is sized to fill the screen after show().
    top.addView(t,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); root.addView(top); dialog.setContentView(root); dialog.setOnCancelListener(x->close()); dialog.show(); dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    SafeInsets.apply(dialog.getWindow(), root);
    return root;
  }
  /**
   * Accepts only https on this exact host with no port or port 443. getPort() returns -1 when the
   * URI names no port.
   */
  private boolean trusted(Uri u){ return "https".equals(u.getScheme()) && "portal.acme.example".equals(u.getHost()) && (u.getPort()==-1||u.getPort()==443); }
  void openServiceReport(String language,String report){
    // Null or unlisted codes become pl. This is the only entry point that checks lang against a
    // list.
    lang=language!=null&&language.matches("pl|en|cs|sk|de|uk|lt|lv|et|hu|ro|bg")?language:"pl";
    openPortal(BASE+"support/report.php?lang="+lang,report);
  }
  private void openPortal(String url){ openPortal(url,null); }
  private void openPortal(String url,String report){
    // launch is the URL as rewritten by PlayPolicy.navigate. When it is blocked, only a toast
    // appears and no dialog opens.
    String launch=PlayPolicy.navigate(url,lang); if(PlayPolicy.blocked(launch,"GET")){unavailable();return;}
    LinearLayout root=frame("ACME · ONLINE"); portal=new WebView(activity);
    portal.getSettings().setUserAgentString(portal.getSettings().getUserAgentString()+" AcmeMobile/1.14 Play");
    portal.getSettings().setJavaScriptEnabled(true); portal.getSettings().setDomStorageEnabled(true); portal.getSettings().setAllowFileAccess(false); portal.getSettings().setAllowContentAccess(false);
    portal.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    CookieManager.getInstance().setAcceptThirdPartyCookies(portal,false);
    portal.setWebViewClient(new WebViewClient(){
      // Set once the report is filled, so reloads of the same WebView don't overwrite what the
      // user has edited.
      private boolean reportFilled=false;
      public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){
        String rw=PlayPolicy.navigate(r.getUrl().toString(),lang);
        // mailto and tel links always go to an external app, and a missing app is ignored. They
        // are checked before the policy, so they never raise the unavailable toast.
        if(Arrays.asList("mailto","tel").contains(r.getUrl().getScheme())){try{activity.startActivity(new Intent(Intent.ACTION_VIEW,r.getUrl()));}catch(Exception ignored){}return true;}
        if(PlayPolicy.blocked(rw,r.getMethod())){unavailable();return true;}
        // When the policy rewrote the URL, the rewritten one is loaded and the original is
        // cancelled. Returning false lets the WebView continue as is.
        if(!rw.equals(r.getUrl().toString())){v.loadUrl(rw);return true;}return false;
      }
      public WebResourceResponse shouldInterceptRequest(WebView v,WebResourceRequest r){
        // Blocked subrequests get an empty 403 response instead of reaching the network. null lets
        // the WebView load normally.
        if(PlayPolicy.blocked(r.getUrl().toString(),r.getMethod()))return new WebResourceResponse("text/plain","UTF-8",403,"Unavailable",new HashMap<>(),new ByteArrayInputStream(new byte[0]));
        return null;
      }
      // Covers page loads that never reach shouldOverrideUrlLoading, such as those started by
      // loadUrl.
      public void onPageStarted(WebView v,String u,Bitmap f){ if(PlayPolicy.blocked(u,"GET")){v.stopLoading();unavailable();} }
      public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){
        // Only main-frame failures add a message, inserted below the header. Each failure adds
        // another TextView.
        if(r.isForMainFrame()){TextView msg=new TextView(activity);msg.setText(text("Brak połączenia z internetem. Wróć do aplikacji i wybierz sterowanie lokalne.","No internet. Return to the app and choose local control.","Bez internetu. Vraťte se a zvolte místní ovládání.","Bez internetu. Vráťte sa a zvoľte miestne ovládanie.","Немає інтернету. Поверніться й виберіть локальне керування.","Nincs internet. Térjen vissza a helyi vezérléshez."));msg.setTextColor(Color.WHITE);root.addView(msg,1);}
      }
      public void onPageFinished(WebView v,String u){ CookieManager.getInstance().flush();
        // v==portal skips callbacks from a WebView that has since been replaced. JSONObject.quote
        // turns the report into a JavaScript string literal, and the input event lets the page's
        // own scripts see the new value.
        if(!reportFilled&&report!=null&&v==portal&&PlayPolicy.trusted(u)&&"/support/report.php".equals(PlayPolicy.path(u))){
          reportFilled=true;v.evaluateJavascript("(function(){const el=document.getElementById('report');if(el){el.value="+JSONObject.quote(report)+";el.dispatchEvent(new Event('input',{bubbles:true}));}})()",null);
        }
        // The script is read from assets again on every finished page, up to 50000 bytes. Any
        // failure leaves the page as it is.
        try(InputStream in=activity.getAssets().open("play-policy.js")){String s=new String(bytes(in,50000),"UTF-8");v.evaluateJavascript(s,null);}catch(Exception ignored){}
        // lang is quoted as well before it goes into the script.
        if(trusted(Uri.parse(u))&&Uri.parse(u).getPath().startsWith("/cloudai/"))v.evaluateJavascript("window.CLOUDAI_setLang&&window.CLOUDAI_setLang("+JSONObject.quote(lang)+")",null);
      }
    });
    // A download goes to an external viewer only for a PDF under /manual/ that PlayPolicy trusts
    // and does not block. Everything else shows the unavailable toast.
    portal.setDownloadListener((u,agent,disposition,mime,length)->{if(PlayPolicy.trusted(u)&&!PlayPolicy.blocked(u,"GET")&&PlayPolicy.path(u).startsWith("/manual/")&&PlayPolicy.path(u).endsWith(".pdf")){try{activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(u)));}catch(Exception ignored){}}else unavailable();});
    // A height of 0 with weight 1 lets the WebView fill the space below the header.
    root.addView(portal,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); portal.loadUrl(launch);
  }
  /**
   * Posts to the UI thread because it is also called from WebView callbacks, and
   * shouldInterceptRequest runs off the main thread.
   */
  private void unavailable(){activity.runOnUiThread(()->Toast.makeText(activity,text("Ta funkcja nie jest dostępna w aplikacji.","This feature is not available in the app.","Tato funkce není v aplikaci dostupná.","Táto funkcia nie je v aplikácii dostupná.","Ця функція недоступна в застосунку.","Ez a funkció nem érhető el az alkalmazásban."),Toast.LENGTH_LONG).show());}
  private void openPdf(File file,String title,String key)throws Exception{
    // descriptor and pdf stay in fields because the renderer keeps the file open until close()
    // releases them.
    LinearLayout root=frame(title); descriptor=ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY); pdf=new PdfRenderer(descriptor);
    // The saved page is keyed by manual URL and clamped to the file's range. For example, a saved
    // 40 in a 30-page file opens page index 29. Zoom resets to 1.
    pdfBookmark=key; page=Math.max(0,Math.min(pdf.getPageCount()-1,activity.getSharedPreferences("manual_pages",android.content.Context.MODE_PRIVATE).getInt(key,0))); zoom=1;
    LinearLayout controls=new LinearLayout(activity); Button prev=new Button(activity),next=new Button(activity); prev.setText("‹");next.setText("›");counter=new TextView(activity);counter.setTextColor(Color.WHITE);counter.setGravity(Gravity.CENTER);controls.setPadding(dp(12),0,dp(12),dp(8));
    controls.addView(prev,new LinearLayout.LayoutParams(dp(52),dp(52)));controls.addView(counter,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));controls.addView(next,new LinearLayout.LayoutParams(dp(52),dp(52)));
    // Each press steps zoom through 1, 2, 3 and back to 1.
    Button zoomBtn=new Button(activity); zoomBtn.setText("＋ / −"); zoomBtn.setOnClickListener(v->{zoom=zoom==3?1:zoom+1;drawPdf();});
    controls.addView(zoomBtn,new LinearLayout.LayoutParams(dp(72),dp(52))); root.addView(controls);
    ScrollView scroll=new ScrollView(activity); HorizontalScrollView xscroll=new HorizontalScrollView(activity); image=new ImageView(activity); image.setAdjustViewBounds(true); xscroll.addView(image); scroll.addView(xscroll); root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
    // Paging is kept within the file's range, and the view scrolls back to the top on each page
    // change.
    prev.setOnClickListener(v->{if(page>0){page--;drawPdf();scroll.scrollTo(0,0);}}); next.setOnClickListener(v->{if(page+1<pdf.getPageCount()){page++;drawPdf();scroll.scrollTo(0,0);}});
    drawPdf();
  }
  private void drawPdf(){
    // The page is rendered at min(1800, 2 × screen width) and shown at screen width × zoom,
    // keeping the page's aspect ratio. For a 1080 px screen that gives a 1800 px render, and a
    // 612×792 page becomes 2329 px high. The old bitmap is recycled only after the new one is
    // shown, and every drawn page is saved as the bookmark.
    if(pdf==null)return; try(PdfRenderer.Page p=pdf.openPage(page)){ int width=Math.min(1800,activity.getResources().getDisplayMetrics().widthPixels*2); int height=width*p.getHeight()/p.getWidth(); Bitmap old=bitmap; bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888); bitmap.eraseColor(Color.WHITE); p.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); image.setLayoutParams(new FrameLayout.LayoutParams(activity.getResources().getDisplayMetrics().widthPixels*zoom,activity.getResources().getDisplayMetrics().widthPixels*zoom*p.getHeight()/p.getWidth())); image.setImageBitmap(bitmap); if(old!=null)old.recycle(); counter.setText((page+1)+" / "+pdf.getPageCount()); if(pdfBookmark!=null)activity.getSharedPreferences("manual_pages",android.content.Context.MODE_PRIVATE).edit().putInt(pdfBookmark,page).apply(); }
  }
  /**
   * Returns true when a dialog consumed the back press. It steps back through WebView history
   * first, then closes the dialog.
   */
  boolean back(){ if(dialog==null)return false; if(portal!=null&&portal.canGoBack())portal.goBack(); else close(); return true; }
  /**
   * dialog is cleared before dismiss(), so any call that runs during dismissal finds nothing left
   * to close.
   */
  private void close(){ pdfBookmark=null; if(portal!=null){portal.destroy();portal=null;} if(pdf!=null){pdf.close();pdf=null;} if(descriptor!=null){try{descriptor.close();}catch(Exception ignored){}descriptor=null;} if(bitmap!=null){bitmap.recycle();bitmap=null;} if(dialog!=null){Dialog d=dialog;dialog=null;d.dismiss();} }
  /**
   * shutdownNow drops queued tasks and interrupts running ones, so their replies may never be
   * sent.
   */
  void destroy(){close();tasks.shutdownNow();}
}
