/*
 * Builds an HTML batch-settlement summary from a JSON result and prints it on one of two printers.
 * handle casts the job to NCSBatchReport and gets HTML from getHtml, which parses the JSON with
 * fastjson and reads root.data.data.batchRecord. If any link in that chain is null, the HTML is
 * empty and nothing prints. Otherwise the page goes to the built-in printer through CtPrint when
 * NCSUtils.isNCSPrinter is true, or as raster bytes to "LP1" through HardwareManager. The row
 * helpers emit fragments whose class names refer to the stylesheet that getHtml writes first.
 * getBitmap, compressPic and draw2PxPoint are inherited.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import CTOS.CtPrint;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import me.torvilix.epos.ESCUtil;
import me.torvilix.epos.HardwareManager;
import me.torvilix.epos.StringUtil;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.hardware.newcastles.NCSUtils;
import me.torvilix.epos.hardware.newcastles.data.Data2;
import me.torvilix.epos.hardware.newcastles.data.Root;
import me.torvilix.epos.hardware.newcastles.data.data.BatchRecord;
import me.torvilix.epos.hardware.newcastles.data.data.BatchTransaction;
import me.torvilix.epos.hardware.newcastles.data.data.Data;
import me.torvilix.epos.hardware.printing.NCSBatchReport;

public class NCSReportHandler extends ToPrintSTDHandler {
    @Override
    public void handle(Object job) {
        // The cast throws ClassCastException if handle is given any other job type.
        NCSBatchReport _job = (NCSBatchReport)job;

        String html = getHtml(_job.result);
        // An empty string means getHtml found no batch record, so the job ends without printing
        // anything.
        if(html.length()>0) {
            if (NCSUtils.isNCSPrinter()) {
                printLocal(html);
            } else {
                processPrint(html);
            }
        }
    }

    /**
     * Wraps value in an opening and closing tag, for example tagString("h3","X") gives
     * "<h3>X</h3>". The value is not escaped, so any markup in it becomes part of the page.
     */
    public String tagString(String tag, String value){
        StringBuilder stringBuilder = new StringBuilder();
        String tagStart = "<"+tag+">";
        String tagEnd = "</"+tag+">";
        stringBuilder.append(tagStart)
                .append(value)
                .append(tagEnd);
        return stringBuilder.toString();
    }

    /**
     * Same as the two-argument form, but adds a class attribute in single quotes, for example
     * tagString("h4","center","A") gives "<h4 class='center'>A</h4>".
     */
    public String tagString(String tag, String cls, String value){
        StringBuilder stringBuilder = new StringBuilder();
        String tagStart = "<"+tag+" class='"+cls+"'>";
        String tagEnd = "</"+tag+">";
        stringBuilder.append(tagStart)
                .append(value)
                .append(tagEnd);
        return stringBuilder.toString();
    }

    /**
     * Puts three values on one h4 row. The first stays in normal flow, the second is placed by .t2
     * at 250px, and the third by .t3 at 300px, right-aligned. The s20 class keeps the row height
     * tight. The table headers use it as get3Line("CARD TYPE","COUNT","AMOUNT").
     */
    public String get3Line(String line1, String line2, String line3){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<h4 class='s20'>")
                .append("<span >").append(line1).append("</span>")
                .append("<span class='t2 center'>").append(line2).append("</span>")
                .append("<span class='t3 right'>").append(line3).append("</span>")
                .append("</h4>");
        return stringBuilder.toString();
    }

    /**
     * A two-column row in h5, which the stylesheet sets at 22px and stretches vertically by 1.3,
     * so the closing totals print larger than the three-column rows.
     */
    public String get2Line(String line1, String line2){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<h5 class='s20'>")
                .append("<span >").append(line1).append("</span>")
                .append("<span class='t3 right'>").append(line2).append("</span>")
                .append("</h5>");
        return stringBuilder.toString();
    }
    /**
     * Passes leader, the width 36 and wrapper to StringUtil.leftAdjust and wraps the result in a
     * centred, tight-line tag. Every call in this class passes an empty leader and "-", which
     * produces the separator row under headers and sections.
     */
    public String getUnderLine(String tag, String wrapper, String leader){

        StringBuilder stringBuilder = new StringBuilder();
        String tagStart = "<"+tag+" class='"+"center shorter'>";
        String tagEnd = "</"+tag+">";
        stringBuilder.append(tagStart)
                .append(StringUtil.leftAdjust(leader,36,wrapper))
                .append(tagEnd);

        return stringBuilder.toString();
    }
    private String getHtml(String json) {

        StringBuilder stringBuilder = new StringBuilder();
        // Malformed JSON makes fastjson throw; nothing here catches it, so the exception leaves
        // handle.
        Root root = JSON.parseObject(json, Root.class);
        // Each nested null check guards one level of root.data.data.batchRecord. A miss at any
        // level leaves the builder empty, and an empty string is returned.
        if(root!=null){
            Data2 data2 = root.data;
            if(data2!=null){
                Data data = data2.data;
                if(data!=null){
                    BatchRecord r = data.batchRecord;
                    if(r!=null){
                        List<String> strings = new ArrayList<>();
                        // The stylesheet must come first because every later fragment refers to
                        // its tags and classes (t2, t3, s20, shorter, center, right).
                        strings.add("<html><head><style>" +
                                "h1 {color:black;font-size:18px}" +
                                "h2 {color:black;font-size:18px;font-stretch:ultra-condensed;font-weight:bold;}" +
                                "h3 {color:black;font-size:22px;font-weight:bold;}" +
                                "h4 {color:black;font-size:18px;font-stretch:ultra-condensed;font-weight:bold;}" +
                                "h5 {color:black;font-size:22px;font-stretch:ultra-condensed;font-weight:bold;transform: scaleY(1.3)}" +
                                "p {color:black;line-height:40%;font-size:20px}" +
                                ".f1 {font-size:25px}" +
                                ".f2 {font-size:22px}" +
                                ".fb {color:black;font-size:25px;font-weight:bold;}" +
                                ".fc {color:black;font-size:22px;font-weight:bold;font-stretch:ultra-condensed;}" +
                                ".fapp {color:black;font-size:35px;font-weight:bold;}" +
                                ".t1 {position:absolute;left:50px;}" +
                                ".t2 {position:absolute;left:250px;}" +
                                ".t3 {position:absolute;left:300px;}" +
                                ".center {text-align:center;}" +
                                ".right {text-align:right;}" +
                                ".shorter {line-height:20%;}" +
                                ".s20 {line-height:20%;}" +
                                ".s40 {line-height:40%;}" +
                                ".break {word-break:break-all;line-height:100%}" +
                                "</style>" +
                                "<body>");
                        // Reads the same batch record as r, reached again through the full chain.
                        BatchRecord batchRecord = root.data.data.batchRecord;
                        strings.add(centerString("h4",batchRecord.openUtcDateTime));
                        strings.add(centerString("h4","BATCH #:"+batchRecord.batchSeqNbr+"TERM #:1"));
                        strings.add(centerString("h4","TERMINAL ID:"+batchRecord.openTnxId));
                        strings.add(getEmptyLine());
                        strings.add(centerString("h3","SUMMARY REPORT"));
                        strings.add(centerString("h3","CARD TOTAL"));
                        strings.add(get3Line("CARD TYPE","COUNT","AMOUNT"));
                        strings.add(getUnderLine("h4","-",""));

                        List<BatchTransaction> batchTransactions = batchRecord.batchTransactions;
                        // A null transaction list skips only the per-card section; the headers and
                        // separators around it are still added.
                        if(batchTransactions!=null) {
                            for (int i = 0; i < batchRecord.batchTransactions.size(); i++) {
                                BatchTransaction batchTransaction = batchRecord.batchTransactions.get(i);
                                strings.add(centerString("h2",batchTransaction.cardType));
                                // Each card type gets four rows. A null count prints as "0", and
                                // each amount is right-adjusted to width 10. For example,
                                // creditCnt null with creditAmt 12.50 gives the row " Credit | 0 |
                                // 12.50" padded on the left.
                                strings.add(get3Line(" Credit",batchTransaction.creditCnt==null?0+"":batchTransaction.creditCnt+"",StringUtil.rightAdjust(batchTransaction.creditAmt+"",10)));
                                strings.add(get3Line(" Debit",batchTransaction.debitCnt==null?0+"":batchTransaction.debitCnt+"",StringUtil.rightAdjust(batchTransaction.debitAmt,10)));
                                strings.add(get3Line(" Return",batchTransaction.returnCnt==null?0+"":batchTransaction.returnCnt+"",StringUtil.rightAdjust(batchTransaction.returnAmt,10)));
                                strings.add(get3Line(" Total",batchTransaction.totalCount==null?0+"":batchTransaction.totalCount+"",StringUtil.rightAdjust(batchTransaction.totalAmount,10)));
                            }
                        }

                        strings.add(getUnderLine("h4","-",""));
                        strings.add(getEmptyLine());
                        // The second section shows sale and overall totals from the batch record
                        // itself, not sums of the per-card rows.
                        strings.add(centerString("h3","TRANSACTION TOTAL"));
                        strings.add(get3Line("TRAN TYPE","COUNT","AMOUNT"));
                        strings.add(getUnderLine("h4","-",""));

                        strings.add(get3Line("SALES",""+batchRecord.saleCnt,batchRecord.saleAmt));
                        strings.add(get3Line("TOTAL SALES",""+batchRecord.totalCount,batchRecord.totalAmount));
                        strings.add(getUnderLine("h4","-",""));

                        strings.add(getEmptyLine());
                        // The closing h5 rows repeat the overall count and amount in the larger
                        // font.
                        strings.add(get2Line("TRANSACTIONS",""+batchRecord.totalCount));
                        strings.add(get2Line("TOTAL AMOUNT",batchRecord.totalAmount));


                        strings.add(getEmptyLine());
                        // The last text line combines the batch id with its status.
                        strings.add(centerString("h3","BATCH#"+batchRecord.batchId+" "+batchRecord.batchStatus));
                        // Six empty lines add blank space at the bottom of the rendered page.
                        strings.add(getEmptyLine());
                        strings.add(getEmptyLine());
                        strings.add(getEmptyLine());
                        strings.add(getEmptyLine());
                        strings.add(getEmptyLine());
                        strings.add(getEmptyLine());

                        strings.add("</body>");
                        strings.add("</html>");

                        // The fragments are joined in the order they were added; only the joined
                        // string reaches the builder.
                        for (int i = 0; i < strings.size(); i++) {
                            stringBuilder.append(strings.get(i));
                        }

                    }
                }
            }
        }


        return stringBuilder.toString();
    }

    /**
     * Builds the byte list for LP1: a centre-alignment command, the compressed page as raster
     * data, and four line feeds. It sends the list with writeSlowly and then calls addWOJobs.
     */
    private void processPrint(String html) {
        if(html.length()>0) {
            List<byte[]> datas = new ArrayList<>();
            datas.add(ESCUtil.alignCenter());
            Bitmap cardBm = this.compressPic(getBitmap(html));
            datas.add(draw2PxPoint(cardBm));
            datas.add("\n\n\n\n".getBytes());
            HardwareManager.getHM(ePOSApplication.context).writeSlowly(datas, "LP1");
            HardwareManager.getHM(ePOSApplication.context).addWOJobs();
            // The raster bytes have already been produced, so the bitmap is no longer needed and
            // is recycled after the write calls.
            cardBm.recycle();
        }
    }
    /**
     * Prints on the built-in printer. The CtPrint page is sized to the rendered bitmap's height,
     * the full uncompressed bitmap is drawn at the origin, and the bitmap is recycled after
     * printPage.
     */
    public void printLocal(String html) {
        CtPrint ctPrint = new CtPrint();
        Bitmap bitmap = getBitmap(html);
        ctPrint.initPage(bitmap.getHeight());
        ctPrint.drawImage(bitmap, 0, 0);
        ctPrint.printPage();
        bitmap.recycle();
    }
}
