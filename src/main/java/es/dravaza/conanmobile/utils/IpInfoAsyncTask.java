package es.dravaza.conanmobile.utils;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Looks up one IP with a single ip-api.com request in the background. The progress values 33, 66
 * and 100 tell onProgressUpdate which dialog section (DNS, location, whois) is ready to show.
 */
public class IpInfoAsyncTask extends AsyncTask<String, Integer, String> {

    private static final String BASE_URL_PART_1 = "http://ip-api.com/json/";
    /** Property that points the IP-info service elsewhere; BASE_URL_PART_1 is its default. */
    private static final String BASE_URL_KEY = "ipinfo.url";
    private static final String BASE_URL_PART_2 = "?fields=country,countryCode,region,regionName,city,zip,lat," +
            "lon,timezone,isp,org,reverse,query,status,message";

    private static final String DOT = ".";
    private static final String QUOTATION_MARKS = "\"";
    private static final String TWO_DOTS_QUOTATION_MARKS = ": \"";
    private static final String TWO_DOTS_WITH_SPACE = ": ";
    private static final String END_OF_LINE = "\n";
    private static final String VOID = "";

    /**
     * Result codes for each section. Only SERVICE_CORRECT makes the formatting methods build text
     * from fetched fields; otherwise the error text already stored is shown.
     */
    private static final int CONNECTION_ERROR = 0;
    private static final int SERVICE_ERROR = 1;
    private static final int SERVICE_CORRECT = 2;

    private static final int GOOGLE_PLAY_SERVICES_NOT_AVAILABLE = 0;
    private static final int GOOGLE_PLAY_SERVICES_AVAILABLE = 1;

    private final transient FragmentActivity context;
    private transient Dialog dialog;

    private transient String resultDns;
    private transient String reverse;
    private transient int resultDnsCode;

    private transient String resultLocation;
    private transient String countryName;
    private transient String regionName;
    private transient String city;
    /**
     * Static so that the static setLocationInMap can read them. They hold the values from the most
     * recent instance that wrote them.
     */
    private static String latitude;
    private static String longitude;
    private transient int resultLocationCode;

    private transient String resultWhois;
    private transient String isp;
    private transient int resultWhoisCode;

    private transient int isGooglePlayAvailable;

    private static GoogleMap googleMap;
    /**
     * Constante estática para almacenar el movimiento que hay que realizar sobre el mapa.
     * Para ser capaz de desactivar la animación de este movimiento es necesario recordar cual era exactamente.
     */
    public static CameraUpdate camera;


    private static final String LOGTAG = IpInfoAsyncTask.class.getSimpleName();


    /**
     * Instancia un nuevo Ip info async task.
     *
     * @param context La actividad actual.
     */
    public IpInfoAsyncTask(final FragmentActivity context) {
        this.context = context;
    }

    /**
     * Obtiene el elemento de un Json
     *
     * @param jObject     El JsonObject a buscar.
     * @param name        El nombre del elemento a buscar.
     * @param isMasculine Valor que indica si es masculino o femenino.
     * @return El elemento del JsonObject
     */
    private String getJsonElement(final JsonObject jObject, final String name, final boolean isMasculine) {     //NOPMD
        // A JSON string prints with its quotes, so all quotation marks are removed: "Madrid"
        // (quoted) becomes Madrid. Numbers such as lat print without quotes. A missing field, or
        // one that is empty after stripping, yields the localized unknown text in the requested
        // gender.
        JsonElement element = jObject.get(name);
        String defaultValue;
        if (isMasculine) {
            defaultValue = context.getString(R.string.monitoring_connections_ip_info_popup_unknown_male);
        } else {
            defaultValue = context.getString(R.string.monitoring_connections_ip_info_popup_unknown_female);
        }
        String result = defaultValue;
        if (element != null) {
            String res = element.toString().replace(QUOTATION_MARKS, VOID);
            if (!VOID.equals(res)) {
                result = res;
            }
        }
        return result;
    }

    /**
     * Permite obtener una cadena de texto de una URL mediante el uso de GET.
     *
     * @param url URL desde la cual se obtiene el texto.
     * @return Response Cadena de texto obtenida.
     */
    private String getStringFromUrl(final String url) {
        // Returns null on an IOException. getAllInformation treats that as a connection error for
        // all three sections. Lines are rejoined with the platform line separator.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        String response = null;
        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream is = httpEntity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer(VOID);
            String line;
            String newLine = System.getProperty("line.separator");
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append(newLine);
            }
            br.close();
            response = sb.toString();
        } catch (final IOException e) {  //NOPMD
            // No se realiza ninguna accion
        } finally {
            // Releases the connection and its stream on every path.
            httpClient.getConnectionManager().shutdown();
        }
        return response;
    }

    /**
     * Establece que fue un error la resolución inversa.
     */
    private void reverseResolutionBadServiceResponse() {
        resultDns = context.getString(R.string.monitoring_connections_ip_info_popup_bad_resolution_response);
        resultDnsCode = SERVICE_ERROR;
    }

    /**
     * Establece que se produjo por un error de conexión.
     */
    private void reverseResolutionConnectionError() {
        resultDns = context.getString(R.string.monitoring_connections_ip_info_popup_connection_error);
        resultDnsCode = CONNECTION_ERROR;
    }

    /**
     * Establece que fue un error la ubicación.
     */
    private void locationBadServiceResponse() {
        resultLocation = context.getString(R.string.monitoring_connections_ip_info_popup_bad_location_response);
        resultLocationCode = SERVICE_ERROR;
    }

    /**
     * Establece que se produjo por un error de conexión.
     */
    private void locationConnectionError() {
        resultLocation = context.getString(R.string.monitoring_connections_ip_info_popup_connection_error);
        resultLocationCode = CONNECTION_ERROR;
    }

    /**
     * Establece que fue un error el whois.
     */
    private void whoisBadServiceResponse() {
        resultWhois = context.getString(R.string.monitoring_connections_ip_info_popup_bad_whois_response);
        resultWhoisCode = SERVICE_ERROR;
    }

    /**
     * Establece que se produjo por un error de conexión.
     */
    private void whoisConnectionError() {
        resultWhois = context.getString(R.string.monitoring_connections_ip_info_popup_connection_error);
        resultWhoisCode = CONNECTION_ERROR;
    }

    /**
     * Obtiene toda la información
     *
     * @param ip La IP sobre la que se debe consultar.
     */
    private void getAllInformation(final String ip) {
        String urlGet = Environment.getProperties(context).getProperty(BASE_URL_KEY, BASE_URL_PART_1) + ip + BASE_URL_PART_2;
        String response = getStringFromUrl(urlGet);
        JsonObject jObject = null;
        // No response at all, so every section gets the connection error text.
        if (response == null) {
            reverseResolutionConnectionError();
            locationConnectionError();
            whoisConnectionError();
        } else {
            try {
                jObject = new JsonParser().parse(response).getAsJsonObject();
                String status = jObject.get("status").getAsString();
                if ("success".equalsIgnoreCase(status)) {
                    reverse = getJsonElement(jObject, "reverse", true);
                    resultDnsCode = SERVICE_CORRECT;
                } else {
                    reverseResolutionBadServiceResponse();
                    locationBadServiceResponse();
                    whoisBadServiceResponse();
                    jObject = null;
                }
            } catch (final JsonParseException e) {    //NOPMD
                reverseResolutionBadServiceResponse();
                locationBadServiceResponse();
            } catch (final IllegalStateException e) {  //NOPMD
                reverseResolutionBadServiceResponse();
                locationBadServiceResponse();
            }
            // Location and whois fields are read only from an object whose status was success.
            if (jObject != null) {
                try {
                    countryName = getJsonElement(jObject, "country", true);
                    regionName = getJsonElement(jObject, "regionName", false);
                    city = getJsonElement(jObject, "city", false);
                    latitude = getJsonElement(jObject, "lat", false);
                    longitude = getJsonElement(jObject, "lon", false);
                    resultLocationCode = SERVICE_CORRECT;
                } catch (final JsonParseException e) { //NOPMD
                    locationBadServiceResponse();
                } catch (final IllegalStateException e) { //NOPMD
                    locationBadServiceResponse();
                }
            }
            if (jObject == null) {
                whoisBadServiceResponse();
            } else {
                try {
                    isp = getJsonElement(jObject, "isp", true);
                    resultWhoisCode = SERVICE_CORRECT;
                } catch (final JsonParseException e) {  //NOPMD
                    whoisBadServiceResponse();
                } catch (final IllegalStateException e) { //NOPMD
                    whoisBadServiceResponse();
                }
            }
        }
    }

    /**
     * Procesa los datos de resolución inversa.
     *
     * @param rdata El String con los datos de la resolución inversa.
     */
    private void processRdata(final String rdata) {
        // Builds the reverse-DNS text. For names with two or more labels it also prepends an
        // associated domain line. Example: "host.example.co.uk." loses its trailing dot; the loop
        // leaves id = example, sld = co, tld = uk. If "co" is in top_level_domains the domain is
        // example.co.uk, otherwise co.uk. With exactly two labels, id stays empty and the domain
        // is sld.tld.
        String id, sld, tld;
        int nwords;
        String rdataToProcess = rdata;
        // rdata must not be empty, or charAt throws. getJsonElement substitutes the unknown text
        // for an empty value.
        if (rdata.charAt(rdata.length() - 1) == '.') {
            rdataToProcess = rdata.substring(0, rdata.length() - 1);
        }
        resultDns = context.getString(R.string.monitoring_connections_ip_info_popup_rdns)
                + TWO_DOTS_QUOTATION_MARKS + rdataToProcess + QUOTATION_MARKS;
        StringTokenizer strTok = new StringTokenizer(rdataToProcess, DOT);
        nwords = strTok.countTokens();
        if (nwords > 1) {
            id = "";
            // Leaves in id only the label just before the last two.
            while (strTok.countTokens() > 2) {
                id = strTok.nextToken();
            }
            sld = strTok.nextToken();
            tld = strTok.nextToken();
            boolean known = false;
            String idWithPoint = "";
            if (!"".equals(id)) {
                String[] tlds = context.getResources().getStringArray(R.array.top_level_domains);
                for (String str : tlds) {
                    if (sld.equals(str)) {
                        known = true;
                        break;
                    }
                }
                if (known) {
                    StringBuffer sb = new StringBuffer(id.length());
                    sb.append(id).append(DOT);
                    idWithPoint = sb.toString();
                }
            } else {
                idWithPoint = id;
            }
            String nameCon = context.getString(R.string.monitoring_connections_ip_info_popup_associated_domain)
                    + TWO_DOTS_QUOTATION_MARKS + idWithPoint + sld + DOT + tld + QUOTATION_MARKS;
            StringBuffer sb = new StringBuffer();
            sb.append(nameCon).append(END_OF_LINE).append(resultDns);
            resultDns = sb.toString();
        }
    }

    /**
     * Obtiene la resolución inversa.
     *
     * @param ip La IP sobre la que se debe consultar.
     */
    private void reverseResolution(final String ip) {
        // This single request fills the data for all three sections. location() and whois() only
        // format what it stored, so it must run first.
        getAllInformation(ip);
        if (resultDnsCode == SERVICE_CORRECT) {
            processRdata(reverse);
        }
    }

    /**
     * Obtiene la ubicación.
     */
    private void location() {
        if (resultLocationCode == SERVICE_CORRECT) {
            resultLocation = context.getString(R.string.monitoring_connections_ip_info_popup_country)
                    + TWO_DOTS_WITH_SPACE + countryName + END_OF_LINE
                    + context.getString(R.string.monitoring_connections_ip_info_popup_region)
                    + TWO_DOTS_WITH_SPACE + regionName + END_OF_LINE
                    + context.getString(R.string.monitoring_connections_ip_info_popup_city)
                    + TWO_DOTS_WITH_SPACE + city + END_OF_LINE
                    + context.getString(R.string.monitoring_connections_ip_info_popup_latitude)
                    + TWO_DOTS_WITH_SPACE + latitude + END_OF_LINE
                    + context.getString(R.string.monitoring_connections_ip_info_popup_longitude)
                    + TWO_DOTS_WITH_SPACE + longitude;
        }
    }

    /**
     * Obtiene la información del whois.
     */
    private void whois() {
        if (resultWhoisCode == SERVICE_CORRECT) {
            resultWhois = context.getString(R.string.monitoring_connections_ip_info_popup_isp)
                    + TWO_DOTS_WITH_SPACE + isp;
        }
    }

    /**
     * Muestra el mapa del diálogo.
     */
    private void showMap() {
        View vMap = dialog.findViewById(R.id.async_task_result_map);
        vMap.setVisibility(View.VISIBLE);
    }

    /**
     * Setea la localización sobre el mapa
     *
     * @param activityCaller la actividad que hace la llamada para realizar el cálculo de posicionamiento.
     */
    public static void setLocationInMap(final FragmentActivity activityCaller) {
        // These throw NumberFormatException when latitude or longitude hold the unknown text.
        // onProgressUpdate catches it and leaves the map hidden.
        final float flat = Float.parseFloat(latitude);
        final float flon = Float.parseFloat(longitude);
        FragmentManager fm = activityCaller.getSupportFragmentManager();
        SupportMapFragment mf = (SupportMapFragment) fm.findFragmentById(R.id.map);
        mf.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
        // Marker and camera are applied once onMapReady has set googleMap. camera is kept
        // static so the dialog's camera listener can reapply it.

            MarkerOptions markOpt = new MarkerOptions();
            LatLng latLng = new LatLng(flat, flon);
            markOpt.position(latLng);
            googleMap.addMarker(markOpt);
            camera = CameraUpdateFactory.newLatLng(latLng);
            googleMap.moveCamera(camera);
            }
        });
    }

    /**
     * Comprueba si está instalado GooglePlay.
     */
    private void checkGooglePlay() {
        // Runs on the background thread; the result is read in onProgressUpdate for step 66.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS) {
            isGooglePlayAvailable = GOOGLE_PLAY_SERVICES_AVAILABLE;
        } else {
            isGooglePlayAvailable = GOOGLE_PLAY_SERVICES_NOT_AVAILABLE;
        }
    }

    /**
     * Realiza la ejecución del asyncTask
     *
     * @param dialog El dialogo donde se mostrara el resultado.
     * @param value  El valor de la IP.
     */
    public void execute(final Dialog dialog, final String value) {
        // The dialog must be stored before execution, because every progress step looks up views
        // in it. Calling execute(String...) directly leaves it unset.
        this.dialog = dialog;
        super.execute(value);
    }

    @Override
    protected String doInBackground(final String... params) {
        // params[0] --> Direccion IP.
        reverseResolution(params[0]);

        // Each progress value is published only after its section's work is done, so the UI
        // reveals finished text. 66 also follows the Play services check the map depends on.
        publishProgress(33);
        location();
        checkGooglePlay();
        publishProgress(66);
        whois();
        publishProgress(100);
        return params[0];
    }

    /**
     * Oculta el indicador de carga del DNS y muestra su resultado.
     */
    private void removeLoadingDns() {
        View vLoadingDns;
        vLoadingDns = dialog.findViewById(R.id.progressBar_dns);
        vLoadingDns.setVisibility(View.GONE);
        TextView tvDns = (TextView) dialog.findViewById(R.id.async_task_dns);
        tvDns.setText(resultDns);
    }

    /**
     * Oculta el indicador de carga de la localización y muestra su resultado.
     */
    private void removeLoadingLocation() {
        View vLoadingLocation;
        vLoadingLocation = dialog.findViewById(R.id.progressBar_location);
        vLoadingLocation.setVisibility(View.GONE);
        TextView tvLocation = (TextView) dialog.findViewById(R.id.async_task_location);
        tvLocation.setText(resultLocation);
    }

    /**
     * Oculta el indicador de carga del whois y muestra su resultado.
     */
    private void removeLoadingWhois() {
        View vLoadingWhois;
        vLoadingWhois = dialog.findViewById(R.id.progressBar_whois);
        vLoadingWhois.setVisibility(View.GONE);
        TextView tvWhois = (TextView) dialog.findViewById(R.id.async_task_whois);
        tvWhois.setText(resultWhois);
    }


    @Override
    protected void onProgressUpdate(final Integer... p) {
        switch (p[0]) {
            case 33:
                removeLoadingDns();
                break;
            case 66:
                removeLoadingLocation();
                // The map is shown only above API 10, with Play services available and a
                // successful location.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
                        && isGooglePlayAvailable == GOOGLE_PLAY_SERVICES_AVAILABLE
                        && resultLocationCode == SERVICE_CORRECT) {
                    try {
                        setLocationInMap(context);
                        showMap();
                    } catch (final NumberFormatException e) {
                        ComLog.e(LOGTAG, "Error formateando a númerico los datos de longitud y latitud", e);
                    }
                }
                break;
            case 100:
                removeLoadingWhois();
                break;
            // doInBackground publishes only 33, 66 and 100, so it never reaches this branch.
            default:
                removeLoadingDns();
                removeLoadingLocation();
                break;
        }
    }
}
