/*
 * Loads settings into the static fields of BaseSettings from a JSON string, fetching that JSON
 * over HTTPS for the current companyId and caching it in SharedPreferences. getSettingsFromServer
 * runs asynchronously. On a successful response it first stores the raw body with a save
 * timestamp, then passes it to initialize(String), which overwrites each static field whose name
 * matches a JSON key. shouldRequestSettings compares that timestamp against a one-hour refresh
 * rate, and getSettingsFromSharedPreferences returns the cached text.
 */
package android.taxi.util.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalSettings extends BaseSettings {

    private final long refreshSettingsRateInMillis;                         //rate of refreshing settings in milliseconds.

    private final Logger log = LoggerFactory.getLogger(InternalSettings.class);
    private Context context;

    public InternalSettings(Context context){
        // 3600000 ms is one hour, the minimum gap shouldRequestSettings enforces between fetches.
        refreshSettingsRateInMillis = 3600000;
        log.info("InternalSettings constuructor()");
        this.context = context;
    }

    public void initialize(String jsonString){
        log.info("InternalSettings initialize(String jsonString)");
        String s;
        // replace removes every occurrence of this text anywhere in the string, so the server's
        // value no longer matches the keepGpsAfterNoSignal field, which keeps its current value.
        if(jsonString.contains("keepGpsAfterNoSignal")){
            s = jsonString.replace("keepGpsAfterNoSignal", "");
        }else{
            s = jsonString;
        }
        JSONObject jsonReader = null;
        try {
            // Parsing with org.json first means malformed text throws JSONException, which is
            // printed, and no field is changed.
            jsonReader = new JSONObject(s);
            JsonParser jsonParser = new JsonParser();
            // The text Gson finally reads is org.json's re-serialization, passed through a Gson
            // tree and back to a string.
            JsonObject jsonObject = jsonParser.parse(jsonReader.toString()).getAsJsonObject();
            Gson builder = new GsonBuilder().create();
            String json = builder.toJson(jsonObject);
            // static fields are not excluded, so parsing fills the shared BaseSettings values
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithModifiers()
                    .create();
            // The returned instance is discarded; the useful effect is the static fields written
            // during reflection.
            gson.fromJson(json, BaseSettings.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getSettingsFromServer(){
        log.info("InternalSettings getSettingsFromServer");
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .proxy(Proxy.NO_PROXY)
                .build();
        String url = "https://manager.provider.example/api/driverapplicationsettings/" + BaseSettings.companyId;
        Request request = new Request.Builder()
                .url(url)
                .build();
        // enqueue returns at once and the callbacks run on an OkHttp worker thread, so the static
        // settings are rewritten off the caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                error.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is closed before throwing, and nothing is saved or applied for a
                // failed status.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                if (response.body() != null) {
                    // string() reads the whole body once; saving before initialize keeps the raw
                    // text cached even if parsing then fails.
                    String jsonSettings = response.body().string();
                    log.debug("InternalSettings onResponse() length=" + jsonSettings.length());
                    saveSettingsToSharedPreferences(jsonSettings);
                    initialize(jsonSettings);
                }
            }
        });
    }

    /**
     *  saves settings in json format to shared settings.
     */
    private void saveSettingsToSharedPreferences(String settingsJsonString){
        log.info("InternalSettings saveSettingsToSharedPrefrences()");
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("settingsJsonString", settingsJsonString);
        // This timestamp is what shouldRequestSettings measures against; apply() writes it in the
        // background.
        editor.putLong("lastTimeSaved", System.currentTimeMillis());
        editor.apply();
    }

    /**
     *  returns settings in json string format from shared settings prefrences
     * @return saved settings json, or "noPrefs" if nothing was saved
     */
    String getSettingsFromSharedPreferences(){
        log.info("InternalSettings getSettingsFromSharedPreferences()");
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        String s =  prefs.getString("settingsJsonString", "noPrefs");
        return s;
    }

    private long getLastTimeSettingsSaved(){
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        long lastTime = prefs.getLong("lastTimeSaved", 0);
        log.info("InternalSettings getLastTimeSettingsSaved() lastTime=" + lastTime);
        return prefs.getLong("lastTimeSaved", 0);
    }

    boolean shouldRequestSettings(){
        // If the settings were saved 1,800,000 ms ago, 1,800,000 < 3,600,000, so the fetch is
        // skipped; with nothing saved the default 0 makes the elapsed time the full current epoch
        // time, so it returns true.
        if(System.currentTimeMillis() - getLastTimeSettingsSaved() < refreshSettingsRateInMillis){
            log.info("Request settings skipped! timePassed: " + (System.currentTimeMillis() - getLastTimeSettingsSaved()) +
                    "requestRate in milliseconds: " + refreshSettingsRateInMillis);
            return false;
        }
        return true;
    }
}
