/*
 * Reads a JSON update manifest over HTTPS on a background thread and reports to the main thread
 * either a candidate update or an error message. check queues all parsing and network work on one
 * shared worker thread, so checks run one after another in submission order. fetch downloads each
 * JSON document. Only a version newer than the installed one gets its APK link and hash validated
 * and its optional localized changelog loaded.
 */
package it.rallavia.guruautoreply;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Controllo aggiornamenti side-loaded: legge un manifest JSON via HTTPS e richiede
 * un link APK HTTPS e un SHA-256 valido prima di proporre una nuova versione.
 */
public final class UpdateChecker {
    /**
     * Receives either a non-null update with a null error or a null update with a non-empty error
     * message, always on the main thread.
     */
    public interface Callback { void onResult(Update update, String error); }

    public static final class Update {
        public final int versionCode; public final String versionName; public final String apkUrl;
        public final String sha256; public final String changelog;
        Update(int versionCode,String versionName,String apkUrl,String sha256,String changelog){this.versionCode=versionCode;this.versionName=versionName;this.apkUrl=apkUrl;this.sha256=sha256;this.changelog=changelog;}
    }

    /**
     * A single thread makes queued checks run one at a time, never concurrently.
     */
    private static final ExecutorService WORKER=Executors.newSingleThreadExecutor();
    private static final Handler MAIN=new Handler(Looper.getMainLooper());

    public static void check(Context ctx,String manifestUrl,Callback callback){
        // The application context is used for the locale lookup, so the queued task holds no
        // reference to the caller's context.
        final Context app=ctx.getApplicationContext();
        WORKER.execute(()->{try{URL url=new URL(manifestUrl);JSONObject json=new JSONObject(fetch(url));
            // A manifest without applicationId falls back to this app's own id and passes; only a
            // differing value is rejected.
            String pkg=BuildConfig.APPLICATION_ID; if(!pkg.equals(json.optString("applicationId",pkg))) throw new IllegalArgumentException("Il manifest appartiene a un'altra app.");
            // getInt throws if versionCode is missing or not numeric, which ends in the error
            // callback.
            int code=json.getInt("versionCode"); String name=json.optString("versionName",""); String apk=json.optString("apkUrl",""); String sum=json.optString("sha256","");
            // Nessuna versione più recente di quella installata: nessun controllo sul link o sull'hash
            if(code<=BuildConfig.VERSION_CODE){MAIN.post(()->callback.onResult(new Update(code,name,apk,sum,""),null));return;}
            if(apk.isEmpty()) throw new IllegalArgumentException("Il manifest non contiene il link APK.");
            URL apkURL=new URL(apk); if(!"https".equalsIgnoreCase(apkURL.getProtocol())) throw new IllegalArgumentException("Il link APK deve usare HTTPS.");
            // Requires exactly 64 hex digits in either case, the length of a SHA-256 digest
            // written in hex.
            if(!sum.matches("(?i)[0-9a-f]{64}")) throw new IllegalArgumentException("Il manifest non contiene un SHA-256 valido.");
            // changelogUrl may be relative and is resolved against the manifest URL. The device's
            // first locale language, such as "it", selects the text, falling back to "en" and then
            // to an empty string.
            String log=""; String changelogUrl=json.optString("changelogUrl",""); if(!changelogUrl.isEmpty()){JSONObject cl=new JSONObject(fetch(new URL(url,changelogUrl))); log=cl.optString(app.getResources().getConfiguration().getLocales().get(0).getLanguage(),cl.optString("en",""));}
            final Update update=new Update(code,name,apk,sum,log);MAIN.post(()->callback.onResult(update,null));
        }catch(Exception ex){String m=ex.getMessage();if(m==null||m.trim().isEmpty())m=ex.getClass().getSimpleName();final String msg=m;MAIN.post(()->callback.onResult(null,msg));}});
    }
    /**
     * Each request accepts only HTTPS and a 2xx status, with 12-second connect and read timeouts.
     * It aborts once more than 262144 bytes (256 KiB) have been read, and disconnects the
     * connection in every case.
     */
    private static String fetch(URL url) throws Exception{if(!"https".equalsIgnoreCase(url.getProtocol())) throw new IllegalArgumentException("Usa un indirizzo HTTPS.");HttpURLConnection conn=(HttpURLConnection)url.openConnection();conn.setRequestMethod("GET");conn.setConnectTimeout(12000);conn.setReadTimeout(12000);conn.setRequestProperty("Accept","application/json");conn.setUseCaches(false);try{int code=conn.getResponseCode();if(code<200||code>=300) throw new IllegalStateException("Risposta server HTTP "+code);try(InputStream in=conn.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]buf=new byte[4096];int read;while((read=in.read(buf))>=0){out.write(buf,0,read);if(out.size()>262144) throw new IllegalStateException("File JSON troppo grande.");}return out.toString(StandardCharsets.UTF_8.name());}}finally{conn.disconnect();}}
    private UpdateChecker(){}
}
