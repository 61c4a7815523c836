/*
 * Turns orders and report requests into text command files for a fiscal printer, and talks to the
 * printer and a signing service over HTTP. Each export method creates WORKING_FOLDER if needed,
 * names its file through getFullFilePath, writes command lines, flushes, and only then replaces
 * the contents of ePOSApplication.f1ItalyExportJobs with one empty entry. If an export throws, the
 * job entry is not put. post sends raw text to the device at ePOSApplication.FISCAL_IP through
 * static connection fields shared by every call. getSign uses a Retrofit client that is built on
 * first use and discarded after any failure.
 */
package me.torvilix.epos.fiscal;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Media;
import me.torvilix.epos.data.Order;
import me.torvilix.epos.data.OrderFinancial;
import me.torvilix.epos.data.OrderTender;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.ePOSApplication;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class ItalyFiscalPrint {


    /**
     * Used only by post; each call overwrites these shared fields, so they hold the last request's
     * objects.
     */
    private static HttpURLConnection connection;
    private static InputStream is;
    private static OutputStream outputStream;
    private static URL url;
    /**
     * Set only when post reads a full response, so a failing call returns whatever an earlier
     * successful call left here.
     */
    private static String result = "";
    /**
     * Evaluated once when the class loads; the trailing slash matters because getFullFilePath
     * appends the file name directly.
     */
    private static String WORKING_FOLDER = Environment.getExternalStorageDirectory() + "/f1fiscal/";
    /**
     * Second resolution: two files for the same id within one second get the same name, and
     * FileWriter truncates the earlier one.
     */
    private static final DateFormat ff = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Writes a sale as a =C1 header, one or two lines per item, a =S line when there are financial
     * adjustments, one line per adjustment, then one line per tender.
     */
    public static void exportFile(Order o) {
        Writer writer = null;
        try {
            Log.e("STUDY", "F1 start export");
            File folder = new File(WORKING_FOLDER);
            Log.e("STUDY", "f1 export " + folder.getAbsolutePath());
            // mkdir creates only the last folder level and its result is not checked; a missing
            // parent makes the FileWriter below throw.
            if (!folder.exists()) {
                folder.mkdir();
            }
            String file = getFullFilePath(o.id);
            writer = new FileWriter(file);
            writer.append("=C1\n");
            // Store 12, order 345 and terminal 2 give "12 345 <first name> T2".
            String header = ePOSApplication.WBO_STORE_NUMBER+" "+o.id+" "+ePOSApplication.employee.FirstName+" T"+ePOSApplication.termID;


            writer.append("=\"/("+header+")\n");
            for(int i = 0 ; i < o.orderitems.size() ; i ++){
                Orderitem ot = o.orderitems.get(i);
                // linetotal must be refreshed first because its sign picks the sale or the refund
                // branch below.
                ot.updateLineTotal();
                if (ot.linetotal > 0) {
                    // Amounts are in cents, rounded: a price of 2.50 gives 250, 9.95 gives 995.
                    writer.append("=R" + ot.department_id + "/*" + (int) ot.qty + "/(" + ot.name + ")/$" + Math.round(ot.price * 100) + "\n");
                    Log.e("STUDY", "disc "+ot.discAmount);
                    // discAmount is boxed, so the null test must come before the comparison to
                    // avoid unboxing null; a discAmount of -1.50 gives =V-/$150.
                    if (ot.discAmount != null && ot.discAmount != 0) {
                        writer.append("=V-/$" + Math.round(ot.discAmount * -100) + "\n");
                    }
                }else{
                    writer.append("=r\n");
                    writer.append("=R" + ot.department_id + "/*" + (int) (ot.qty*-1) + "/(" + ot.name + ")/$" + Math.round(ot.price * 100) + "\n");
                }
            }


            if(o.orderFinancials.size() > 0){
                writer.append("=S\n");
            }
            for(int i = 0 ; i < o.orderFinancials.size() ; i ++){
                OrderFinancial of = o.orderFinancials.get(i);
                if(of.total <0) {
                    writer.append("=V/*"+Math.round(of.total*100*-1)+"\n");
                }else{
                    writer.append("=V+/*"+Math.round(of.total*100)+"\n");
                }
            }

            for(int i = 0 ; i < o.orderTenders.size() ; i ++){
                OrderTender ot = o.orderTenders.get(i);
                // getMedia is dereferenced only when the subtotal is positive; an exception there
                // ends the export in the catch below with the file partly written and no job put.
                Media m = DataSource.getMedia(ot.payID);
                // With a zero or negative subtotal each tender writes a bare =T1; otherwise media
                // record 3 writes =T3 with its amount, and other tenders write =T1 only when their
                // total is not negative.
                if( o.getSubTotal() <= 0){
                    writer.append("=T1\n");
                }else{
                    if(m.recordID==3l){//credit cards
                        writer.append("=T3/(Credit Card)/$"+Math.round(ot.total*100)+"\n");
                    }else {
                        if (ot.total >= 0) {
                            writer.append("=T1/$" + Math.round(ot.total * 100) + "\n");
                        }
                    }
                }
            }

            // The queue is cleared before the single empty entry is added, so it holds at most one
            // pending signal however many files were written.
            // written out before the job is put: the uploader reads the file at once
            writer.flush();
            ePOSApplication.f1ItalyExportJobs.clear();
            ePOSApplication.f1ItalyExportJobs.put("");
        }
        catch (Exception ex) {
            // Catches every failure of the export, including those from the order data; since the
            // job entry is put last, a failed file is never signalled.
            Log.e("STUDY", "F1 export "+ex.getMessage());

        } finally {
            try {
                // If FileWriter failed, writer is still null and close throws here, which this
                // catch absorbs.
                writer.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same layout as exportFile, but amounts are truncated with an int cast rather than rounded:
     * 0.57 * 100 is 56.99999999999999 as a double, so this writes 56 where exportFile writes 57.
     * Tenders are chosen by the media's ServiceType instead of a card record id.
     */
    public static void exportFile20230504(Order o) {
        Writer writer = null;
        try {
            Log.e("STUDY", "F1 start export");
            File folder = new File(WORKING_FOLDER);
            Log.e("STUDY", "f1 export " + folder.getAbsolutePath());
            if (!folder.exists()) {
                folder.mkdir();
            }
            String file = getFullFilePath(o.id);
            writer = new FileWriter(file);
            writer.append("=C1\n");
            String header = ePOSApplication.WBO_STORE_NUMBER+" "+o.id+" "+ePOSApplication.employee.FirstName+" T"+ePOSApplication.termID;


            writer.append("=\"/("+header+")\n");
            for(int i = 0 ; i < o.orderitems.size() ; i ++){
                Orderitem ot = o.orderitems.get(i);
                ot.updateLineTotal();
                if (ot.linetotal > 0) {
                    writer.append("=R" + ot.department_id + "/*" + (int) ot.qty + "/(" + ot.name + ")/$" + ((int)(ot.price * 100)) + "\n");
                    Log.e("STUDY", "disc "+ot.discAmount);
                    if (ot.discAmount != null && ot.discAmount != 0) {
                        writer.append("=V-/$" + (int) (ot.discAmount * -100) + "\n");
                    }
                }else{
                    writer.append("=r\n");
                    writer.append("=R" + ot.department_id + "/*" + (int) (ot.qty*-1) + "/(" + ot.name + ")/$" + ((int)(ot.price * 100)) + "\n");
                }
            }


            if(o.orderFinancials.size() > 0){
                writer.append("=S\n");
            }
            for(int i = 0 ; i < o.orderFinancials.size() ; i ++){
                OrderFinancial of = o.orderFinancials.get(i);
                if(of.total <0) {
                    writer.append("=V/*"+((int)(of.total*100*-1))+"\n");
                }else{
                    writer.append("=V+/*"+((int)(of.total*100))+"\n");
                }
            }

            for(int i = 0 ; i < o.orderTenders.size() ; i ++){
                OrderTender ot = o.orderTenders.get(i);
                Media m = DataSource.getMedia(ot.payID);
                // ServiceType 0 follows the =T1 rules of exportFile, except that media record 10
                // writes =T3 labelled with the tender's sn.
                if(m.ServiceType == 0 ) {
                    if (o.getSubTotal() <= 0) {
                        writer.append("=T1\n");
                    } else {
                        if (m.recordID == 10L) {//rid=10, F1 account
                            writer.append("=T3/(F1 Account " + ot.sn + ")/$" + ((int) (ot.total * 100)) + "\n");
                        } else {
                            if (ot.total >= 0) {
                                writer.append("=T1/$" + ((int) (ot.total * 100)) + "\n");
                            }
                        }
                    }
                }else{
                    // Any other ServiceType writes =T2, bare for a zero or negative subtotal, and
                    // otherwise with the tender total whatever its sign.
                    if( o.getSubTotal() <= 0){
                        writer.append("=T2\n");
                    }else{
                        writer.append("=T2/$"+((int)(ot.total*100))+"\n");
                    }
                }
            }

            writer.flush();
            ePOSApplication.f1ItalyExportJobs.clear();
            ePOSApplication.f1ItalyExportJobs.put("");
        }
        catch (Exception ex) {
            Log.e("STUDY", "F1 export "+ex.getMessage());

        } finally {
            try {
                writer.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Writes a file holding only the =C3 command, under the fixed id 9 where an order export puts
     * the order id.
     */
    public static void enterZ(){
        Writer writer = null;
        try {
            Log.e("STUDY", "F1 start export");
            File folder = new File(WORKING_FOLDER);
            Log.e("STUDY", "f1 export " + folder.getAbsolutePath());
            if (!folder.exists()) {
                folder.mkdir();
            }
            String file = getFullFilePath(9);
            writer = new FileWriter(file);
            writer.append("=C3\n");
            writer.flush();
            ePOSApplication.f1ItalyExportJobs.clear();
            ePOSApplication.f1ItalyExportJobs.put("");

        }
        catch (Exception ex) {
            Log.e("STUDY", "F1 export "+ex.getMessage());
        } finally {
            try {
                writer.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the single command =C453/$1 under the fixed id 0.
     */
    public static void exportLastCheck(){
        Writer writer = null;
        try {
            Log.e("STUDY", "F1 start export");
            File folder = new File(WORKING_FOLDER);
            Log.e("STUDY", "f1 export " + folder.getAbsolutePath());
            if (!folder.exists()) {
                folder.mkdir();
            }
            String file = getFullFilePath(0);
            writer = new FileWriter(file);
            writer.append("=C453/$1\n");
            writer.flush();
            ePOSApplication.f1ItalyExportJobs.clear();
            ePOSApplication.f1ItalyExportJobs.put("");

        }
        catch (Exception ex) {
            Log.e("STUDY", "F1 export "+ex.getMessage());
        } finally {
            try {
                writer.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * cmd is written unchanged as the first line, so any line breaks inside it become extra
     * command lines, and =C10 always follows it.
     */
    public static void exportXZ(String cmd){
        Writer writer = null;
        try {
            Log.e("STUDY", "F1 start export");
            File folder = new File(WORKING_FOLDER);
            Log.e("STUDY", "f1 export " + folder.getAbsolutePath());
            if (!folder.exists()) {
                folder.mkdir();
            }
            String file = getFullFilePath(999);
            writer = new FileWriter(file);
            writer.append(cmd+"\n");
            writer.append("=C10\n");
            writer.flush();
            ePOSApplication.f1ItalyExportJobs.clear();
            ePOSApplication.f1ItalyExportJobs.put("");

        }
        catch (Exception ex) {
            Log.e("STUDY", "F1 export "+ex.getMessage());
        } finally {
            try {
                writer.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Site S, store 12, terminal 2 and id 345 give WORKING_FOLDER +
     * "f1italy-S-12-2-345-<yyyyMMddHHmmss>.txt"; the id can be an order id or one of the fixed ids
     * above.
     */
    public static String getFullFilePath(long id){
        return WORKING_FOLDER +"f1italy"+ "-"+ePOSApplication.WBO_SITE_NAME+ "-"+ePOSApplication.WBO_STORE_NUMBER+"-"+ePOSApplication.termID+ "-" + id + "-"+ff.format(System.currentTimeMillis())+".txt";
    }

    /**
     * Null means the client must be built; getSign checks this and sets it back to null after any
     * failure so the next call rebuilds both fields.
     */
    private static Retrofit retrofit ;

    private static ItalyApi italyApi;
    /**
     * Scalars is registered before SimpleXml, and Retrofit tries converters in order, so String
     * bodies are handled as plain text and other types go to XML.
     */
    private static void buildRetrofit(){
        try{
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(ItalyApi.URL_BASE)
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(SimpleXmlConverterFactory.createNonStrict(
                            new Persister(new AnnotationStrategy())))
                    .build();

            italyApi = retrofit.create(ItalyApi.class);

        }catch(Exception ex){
            // If building fails, italyApi may be unset, and getSign's call on it throws into
            // getSign's own catch.
            try{
                Log.e("STUDY", ex.getMessage());
            }catch(Exception ex2){
                ex2.printStackTrace();
            }
        }

    }
    public static String post(String input){
        try {
            url = new URL("http://"+ePOSApplication.FISCAL_IP+"/service.cgi");
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
            outputStream = new DataOutputStream(connection.getOutputStream());
            ((DataOutputStream) outputStream).writeBytes(input);
            // getResponseCode sends the request and waits for the reply; for error statuses
            // getInputStream throws, so result keeps its earlier value.
            Log.e("STUDY", connection.getResponseCode()+" "+connection.getResponseMessage());
                is = new BufferedInputStream(connection.getInputStream());
                StringBuffer sb = new StringBuffer();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String res = "";
                // readLine drops line terminators, so a two-line reply "A" and "B" comes back as
                // "AB".
                while ((res = br.readLine()) != null) {
                    sb.append(res);
                }
                result = sb.toString();
                Log.e("STUDY", "RESULT IS "+result);



        } catch (Exception e) {
            Log.e("STUDY",e.getMessage());

        } finally {
            // Output is flushed and closed before disconnecting, and the input stream closed last;
            // any failure here is only logged.
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }

                if (connection != null)
                    connection.disconnect();

                if (is != null)
                    is.close();
            } catch (Exception e) {
                try {
                    Log.e("STUDY",e.getMessage());
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Sends the unsigned text through italyApi.getSignature and returns the response body as a
     * string; on failure finalSign keeps its initial value.
     */
    public static String getSign(String unSignedBill){
        String finalSign = "";
        try{
            if ( retrofit == null){
                buildRetrofit();
            }

            Response response = italyApi.getSignature(unSignedBill).execute();
            Log.e("STUDY", "response " + response.code() + " " + response.message() + " " + response.toString());
            // Retrofit gives a null body for non-2xx responses, so this line throws for them and
            // the catch resets the client.
            finalSign = ((ResponseBody) response.body()).string();
            Log.e("STUDY", "efr string " + finalSign);
            Log.e("STUDY", "FINAL sign is " + finalSign);

        }catch(Exception ex){
            Log.e("STUDY", "exception "+ex.getMessage());
            retrofit = null;
        }
        return finalSign;
    }
}
