package me.torvilix.epos.hardware.printing.printjobhandler;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.ingenico.data.CardCancelled;
import me.torvilix.epos.hardware.ingenico.data.CreditCardReceipt;
import me.torvilix.epos.hardware.ingenico.data.LF;

public class PrintCreditCardHandler implements IPrintJobHandler {
    public static DateFormat DDF= new SimpleDateFormat("EEE dd/MM/yy HH:mm a");
    private String encoding = "BIG5";
    @Override
    public void handle(Object job) {
        if("JPY".equalsIgnoreCase(ePOSApplication.currency.getCode()) ){
            encoding = "SHIFT_JIS";
        }


        if(job instanceof CreditCardReceipt){
            printCR((CreditCardReceipt)job);
        }else if(job instanceof CardCancelled){
            printCardCancel();
        }

    }


    private String getSpace(boolean is2Big){
        if(!ePOSApplication.IS_HAND_HELD){
            return StringUtil.leftAdjust("", is2Big?5:10, " ");
        }
        return "";
    }

    void printCRDetail(List<LF> details, String type){
        List<byte[]> toPrints = new ArrayList<>();
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();

            toPrints.add(ESCUtil.init_printer());
            toPrints.add("\u001ba\u0000".getBytes());

            for(int i=0;i<details.size(); i++) {
                LF pl = details.get(i);

                if (pl.LEN != null && "0".equalsIgnoreCase(pl.LEN)) {
                    toPrints.add(ESCUtil.alignLeft());
                    if("VOIDBOX".equalsIgnoreCase(pl.LF)){
                        String space = getSpace(false);
                        toPrints.add(ESCUtil.boldOn());

                        toPrints.add("\u001d!\u0001".getBytes());
                        toPrints.add((space+StringUtil.centerAdjust("" , 24, "*")+"\n").getBytes());
                        toPrints.add((space+"*" + StringUtil.centerAdjust("VOID" , 22) + "*\n").getBytes());
                        toPrints.add(
                                (space+StringUtil.centerAdjust("" , 24, "*")+"\n").getBytes());
                        toPrints.add(ESCUtil.fontSizeSetBig(1));
                        toPrints.add(ESCUtil.boldOff());
                        toPrints.add("\n".getBytes());

                    }else if("DECLINE".equalsIgnoreCase(pl.LF)){
                        String space = getSpace(false);
                        toPrints.add(ESCUtil.boldOn());

                        toPrints.add("\u001d!\u0001".getBytes());
                        toPrints.add((space+StringUtil.centerAdjust("" , 24, "*")+"\n").getBytes());
                        toPrints.add((space+"*" + StringUtil.centerAdjust("DECLINED" , 22) + "*\n").getBytes());
                        toPrints.add(
                                (space+StringUtil.centerAdjust("" , 24, "*")+"\n").getBytes());
                        toPrints.add(ESCUtil.fontSizeSetBig(1));
                        toPrints.add(ESCUtil.boldOff());
                        toPrints.add("\n".getBytes());
                    }else if("DLS".equalsIgnoreCase(pl.LF)){
                        toPrints.add(ESCUtil.boldOn());
                        toPrints.add("\u001ba\u0001".getBytes());
                        toPrints.add("\u001d!\u0010".getBytes());
                        toPrints.add("==========\n".getBytes());
                        toPrints.add("\u001ba\0".getBytes());
                        toPrints.add("\u001d!\0".getBytes());
                        toPrints.add("\n".getBytes());

                    }

                } else {
                    if(pl.getID()!=null) {
                        if (!"16".equalsIgnoreCase(pl.getID())) {
                            if ("94".equalsIgnoreCase(pl.getID()) && pl.LF != null && pl.LF.contains("COPY")) {
                                toPrints.add(ESCUtil.fontSizeSetBig(1));
                                toPrints.add("\n".getBytes());
                            }else  if("14".equalsIgnoreCase(pl.getID()) || "6".equalsIgnoreCase(pl.getID())) {
                                toPrints.add(ESCUtil.fontSizeSetBig(1));
                                toPrints.add("\n".getBytes());
                            }

                        } else {
                            toPrints.add(ESCUtil.fontSizeSetBig(1));
                            toPrints.add("\n".getBytes());
                        }
                    }

                    if(pl.getB()!=null){
                        toPrints.add(ESCUtil.boldOn());
                    }else{
                        toPrints.add(ESCUtil.boldOff());
                    }
                    boolean is2Big = false;
                    if(pl.getH()!=null || pl.getW()!=null){
                        if(pl.getH()!=null) {
                            if(pl.getID()!=null && "5".equalsIgnoreCase(pl.getID())) {
                                toPrints.add("\u001d!\u0011".getBytes());
                                is2Big = true;
                            }else{
                                toPrints.add("\u001d!\u0001".getBytes());
                            }
                        }else{
                            toPrints.add("\u001d!\u0010".getBytes());
                            is2Big = true;
                        }
                    }else{
                        toPrints.add(ESCUtil.fontSizeSetBig(1));
                    }


                    String space = getSpace(is2Big);
                    if(pl.LF == null){
                        toPrints.add("\u001d!\0".getBytes());
                        toPrints.add(("\n".getBytes()));
                    }else if("WRONG SIGNATURE".equalsIgnoreCase(pl.LF)){
                        String _space = getSpace(false);
                        toPrints.add(ESCUtil.boldOn());

                        toPrints.add("\u001d!\u0001".getBytes());
                        toPrints.add((_space+StringUtil.centerAdjust("" , 24, "*")+"\n").getBytes());
                        toPrints.add((_space+"*" + StringUtil.centerAdjust("VOID" , 22) + "*\n").getBytes());
                        toPrints.add(
                                (_space+StringUtil.centerAdjust("" , 24, "*")+"\n").getBytes());
                        toPrints.add(ESCUtil.fontSizeSetBig(1));
                        toPrints.add(ESCUtil.boldOff());
                        toPrints.add("\n".getBytes());
                        toPrints.add(ESCUtil.boldOn());
                        toPrints.add("\u001d!\u0010".getBytes());
                        toPrints.add(replaceNonPrintable(space +pl.LF + "\n").getBytes());
                    }else {
                        byte bs[] = (replaceNonPrintable(space +pl.LF )  + "\n").getBytes();
                        if("SHIFT_JIS".equalsIgnoreCase(this.encoding)){
                            bs = byteMerger(space.getBytes(), pl.LF.getBytes(encoding), "\n".getBytes());
                        }

                        toPrints.add(bs);
                        if( "31".equalsIgnoreCase(pl.getID()) && pl.LF.contains("SIGN")){
                            toPrints.add(ESCUtil.nextLine(5));
                        }
                    }



                    if(pl.getH()!=null) {
                        if (pl .getID()!=null && "5".equalsIgnoreCase(pl.getID())) {

                            toPrints.add(ESCUtil.fontSizeSetBig(1));
                            toPrints.add("\n".getBytes());
                        }
                    }
                }

            }

            toPrints.add("\n".getBytes());
            toPrints.add("\n".getBytes());
            toPrints.add("\n".getBytes());
            toPrints.add("\n".getBytes());
            toPrints.add("\n".getBytes());

        }catch (Exception e){

        }
        try {
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(toPrints, "LP1");

        } catch (Exception e) {

        }
    }

    private void printCR(CreditCardReceipt cr) {
        Log.e("HKHK", "print credit card " + cr.print_which);

        if(cr.merchant!=null && cr.merchant.size()>0
        ){
            if("MERCHANT NAME".equalsIgnoreCase(cr.merchant.get(0).ID_NAME)){
                if(cr.merchant!=null && cr.merchant.size()>0) {

                    if((cr.print_which == cr.PRINT_BOTH || cr.print_which == cr.PRINT_MERCHANT)) {
                        printCRDetail(cr.merchant, "MERCHANT COPY");
                    }
                }

                if(cr.customer!=null && cr.customer.size()>0) {
                    if (cr.print_which == cr.PRINT_BOTH || cr.print_which == cr.PRINT_CUSTOMER) {
                        printCRDetail(cr.customer, "CUSTOMER COPY");
                    }
                }

            }else{
                printCRDetail(cr.merchant, "REPORT");
            }



        }else{
            if(cr.customer!=null && cr.customer.size()>0) {
                printCRDetail(cr.customer, "CUSTOMER COPY");
            }
        }

    }

    public static byte[] byteMerger(byte[]... bytes) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (byte[] b : bytes) {
            try {
                bo.write(b);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bo.toByteArray();

    }

    private void printCardCancel() {
        List<byte[]> toPrints = new ArrayList<>();
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();

            toPrints.add(ESCUtil.init_printer());

            toPrints.add("\n".getBytes());
            toPrints.add("\n".getBytes());
            toPrints.add(ESCUtil.boldOff());

            toPrints.add( ESCUtil.fontSizeSetBig( 4 ));
            toPrints.add(ESCUtil.alignLeft());

            toPrints.add( (StringUtil.leftAdjust("-", 21,"-") + "\n" ).getBytes());
            toPrints.add(ESCUtil.alignCenter());
            toPrints.add( (DDF.format(new Date()) + "\n" ).getBytes());
            toPrints.add( ESCUtil.fontSizeSetBig( 4 ));
            toPrints.add(ESCUtil.alignCenter());
            toPrints.add( "CREDIT CARD CANCELLED\n".getBytes());

            toPrints.add(ESCUtil.alignLeft());
            toPrints.add( (StringUtil.leftAdjust("-", 21,"-") + "\n" ).getBytes());
            toPrints.add("\n".getBytes());
            toPrints.add("\n".getBytes());
            toPrints.add("\n".getBytes());
            toPrints.add(ESCUtil.feedPaperCutPartial());



            byte[] r = bao.toByteArray();
        }catch (Exception e){

        }
        try {
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(toPrints, "LP1");

        } catch (Exception e) {

        }

    }

    private void printXZ(List<LF> details){
        List<byte[]> toPrints = new ArrayList<>();
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();


            toPrints.add(ESCUtil.init_printer());
            toPrints.add(ESCUtil.alignLeft());
            toPrints.add(ESCUtil.fontSizeSetBig(1));

            for(int i=0;i<details.size(); i++){
                LF line=details.get(i);
                if(line.LF!=null) {
                    if(i==0 || i==2 || line.LF.startsWith("GRAND TOTAL") || line.LF.startsWith("TOTAL DR") ||  line.LF.startsWith("BREAKDOWN") || line.LF.startsWith("BY ISS") || line.LF.startsWith("REPORT COMPLETE")){

                        toPrints.add(ESCUtil.fontSizeSetBig(4));
                    }else {
                        toPrints.add(ESCUtil.fontSizeSetBig(1));
                    }
                    if(line.LF.startsWith("GRAND TOTAL") || line.LF.startsWith("BREAKDOWN") || line.LF.startsWith("REPORT COM")){
                        toPrints.add((       "      ======\n").getBytes());
                    }

                    toPrints.add((String.valueOf(replaceNonPrintable(line.LF)) + "\n").getBytes());
                }
            }

            toPrints.add(ESCUtil.feedPaperCutPartial());
        }catch (Exception e){

        }
        try {
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(toPrints, "LP1");

        } catch (Exception e) {

        }
    }




    private String replaceNonPrintable(String input) {
        String result =  input
                .replaceAll("[^\\x00-\\x7F]", " ")
                .replaceAll("[\\p{Cntrl}&&[^\r\n\t]]", " ")
                .replaceAll("\\p{C}", " ");
        System.out.println(result);
        return result;
    }
}
