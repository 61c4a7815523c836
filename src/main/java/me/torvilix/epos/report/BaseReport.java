package me.torvilix.epos.report;

import android.util.Log;
import android.view.Gravity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.StringUtil;
import me.torvilix.epos.data.SystemPrinter;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.ui.activity.MultipleItem;

public abstract class BaseReport implements Report {
    Date from;
    Date to;
    public static DecimalFormat PRICEF = new DecimalFormat("###0.00;-###0.00");
    SystemPrinter sysPrinter = null;
    List<MultipleItem> datas = new ArrayList<>();
    List<NameQtyTotal> lists = new ArrayList<>();
    SimpleDateFormat DF = new SimpleDateFormat("dd/MM/yy HH:mm");
    SimpleDateFormat RF = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
    SimpleDateFormat DAYF = new SimpleDateFormat("dd/MMM/yyyy");
    SimpleDateFormat HF = new SimpleDateFormat("HH:mm");
    SimpleDateFormat QF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat DDF = new SimpleDateFormat("yyyy-MM-dd");

    public Integer client_termID = null;
    public int TERMID = 0;

    @Override
    public List<MultipleItem> genReport(HashMap<String, ReportFilter> params) {
        PRICEF = ePOSApplication.currency.getDF();
        if(ePOSApplication.currency.getCode().equalsIgnoreCase("USD")){
            DF = new SimpleDateFormat("MM/dd/yy HH:mm");
            RF = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
            DAYF = new SimpleDateFormat("MMM/dd/yyyy");
        }
        if(ePOSApplication.IS_HAND_HELD){
            return genReport58(params);
        }else{
            return genReport80(params);
        }

    }

    public void setReportData(List<MultipleItem> datas){
        this.datas = datas;
        Log.e("REPORT", "size set to "+this.datas.size());
    }

    @Override
    public abstract String getName();

    public List<MultipleItem> genReport58(HashMap<String, ReportFilter> params){
        datas.clear();
        lists.clear();
        from = (Date) params.get("DATE").from;
        to = (Date) params.get("DATE").to;
        try {
            sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess1Text != null) && (sysPrinter.botMess1Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess1Text, Gravity.CENTER)));
            }
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess2Text != null) && (sysPrinter.botMess2Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess2Text, Gravity.CENTER)));
            }
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess3Text != null) && (sysPrinter.botMess3Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess3Text, Gravity.CENTER)));
            }
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess4Text != null) && (sysPrinter.botMess4Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess4Text, Gravity.CENTER)));
            }
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess5Text != null) && (sysPrinter.botMess5Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess5Text, Gravity.CENTER)));
            }
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess6Text != null) && (sysPrinter.botMess6Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess6Text, Gravity.CENTER)));
            }
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess7Text != null) && (sysPrinter.botMess7Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess7Text, Gravity.CENTER)));
            }
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess8Text != null) && (sysPrinter.botMess8Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess8Text, Gravity.CENTER)));
            }
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess9Text != null) && (sysPrinter.botMess9Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess9Text, Gravity.CENTER)));
            }
        }
        datas.add(new MultipleItem(1, 1, new TitleLabel("", Gravity.CENTER)));
        datas.add(new MultipleItem(1, 1, new TitleLabel(getName(), Gravity.CENTER, 20)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("Date : "+DAYF.format(new Date()), Gravity.LEFT)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("Time : "+HF.format(new Date()), Gravity.LEFT)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("Store : "+ePOSApplication.WBO_STORE_NUMBER, Gravity.LEFT)));
        if(client_termID == null)
            datas.add(new MultipleItem(1, 1, new TitleLabel("TermID: "+ePOSApplication.termID, Gravity.LEFT)));
        else
            datas.add(new MultipleItem(1, 1, new TitleLabel("TermID: "+client_termID, Gravity.LEFT)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("Station : "+ePOSApplication.stationName, Gravity.LEFT)));
        if(!ePOSApplication.REPORT_SKIP_DATE_TIME) {
            datas.add(new MultipleItem(1, 1, new TitleLabel("FROM  :  " + RF.format(from), Gravity.LEFT)));
            datas.add(new MultipleItem(1, 1, new TitleLabel("TO    :  " + RF.format(to), Gravity.LEFT)));
            datas.add(new MultipleItem(1, 1, new TitleLabel("", Gravity.CENTER)));
        }
        return datas;
    }

    public List<MultipleItem> genReport80(HashMap<String, ReportFilter> params) {
        datas.clear();
        lists.clear();
        from = (Date) params.get("DATE").from;
        to = (Date) params.get("DATE").to;
        try {
            sysPrinter = (SystemPrinter) DAO.getInstance().getDao(SystemPrinter.class).queryForId(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess1Text != null) && (sysPrinter.botMess1Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess1Text, Gravity.CENTER)));
            }
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess2Text != null) && (sysPrinter.botMess2Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess2Text, Gravity.CENTER)));
            }
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess3Text != null) && (sysPrinter.botMess3Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess3Text, Gravity.CENTER)));
            }
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess4Text != null) && (sysPrinter.botMess4Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess4Text, Gravity.CENTER)));
            }
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess5Text != null) && (sysPrinter.botMess5Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess5Text, Gravity.CENTER)));
            }
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess6Text != null) && (sysPrinter.botMess6Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess6Text, Gravity.CENTER)));
            }
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess7Text != null) && (sysPrinter.botMess7Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess7Text, Gravity.CENTER)));
            }
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess8Text != null) && (sysPrinter.botMess8Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess8Text, Gravity.CENTER)));
            }
        }
        if (sysPrinter != null) {
            if ((sysPrinter.botMess9Text != null) && (sysPrinter.botMess9Text.length() > 0)) {
                datas.add(new MultipleItem(1, 1, new TitleLabel(sysPrinter.botMess9Text, Gravity.CENTER)));
            }
        }
        datas.add(new MultipleItem(1, 1, new TitleLabel("", Gravity.CENTER)));
        datas.add(new MultipleItem(1, 1, new TitleLabel(getName(), Gravity.CENTER, 20)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("Date : "+DAYF.format(new Date()) + (ePOSApplication.REPORT_SKIP_DATE_TIME?"" : "    Time : " + HF.format(new Date())), Gravity.LEFT)));
        datas.add(new MultipleItem(1, 1, new TitleLabel("Store : "+ePOSApplication.WBO_STORE_NUMBER + " TermID : "+(client_termID==null?ePOSApplication.termID:client_termID), Gravity.LEFT)));
        if(!ePOSApplication.REPORT_SKIP_DATE_TIME) {
            datas.add(new MultipleItem(1, 1, new TitleLabel("FROM  :  " + RF.format(from), Gravity.LEFT)));
            datas.add(new MultipleItem(1, 1, new TitleLabel("TO    :  " + RF.format(to), Gravity.LEFT)));
            datas.add(new MultipleItem(1, 1, new TitleLabel("", Gravity.CENTER)));
        }
        return datas;
    }

    public String getTimeWhere(){
        return " BETWEEN '"+QF.format(from)+"' AND '"+QF.format(to)+"'";
    }

    public String getTermID(String field){
        if(TERMID > 0)
            return " AND "+field+" = "+TERMID + " ";
        return "";
    }

    public String getToday(){
        return " BETWEEN '"+DDF.format(new Date())+" 00:00:00' AND '"+DDF.format(new Date())+" 23:59:59'";
    }

    @Override
    public List<MultipleItem> getReport(){
        return datas;
    }

    public void addItemQtyTotal() {
        datas.add(new MultipleItem(2, 1, new NameQtyTotalLabel("Item", "Qty", "Total")));
        addLine();
    }

    public void addLine() {
        datas.add(new MultipleItem(1, 1, new TitleLabel(StringUtil.leftAdjust("-", 74, "-"), Gravity.LEFT)));
    }

    public void setFrom(Date d){
        from = d;
    }

    public void setTo(Date d){
    }

    public void addBlank(){
        datas.add(new MultipleItem(1, 1, new TitleLabel("",Gravity.LEFT, 10)));
    }

    @Override
    public List<String> drawReport() {
        if(ePOSApplication.IS_HAND_HELD){
            return drawReport58();
        }else{
            return drawReport80();
        }
    }

    // Strips the printer control sequences (font size, alignment, paper cut) from each line.
    public List<String> removeFormat(List<String> data){
        List<String> results = new ArrayList<>();
        for(int i=0;i<data.size();i++){
            String temp = data.get(i).replaceAll("\u001d!\0", "");
            temp = temp.replaceAll("\u001d!\u0001", "");
            temp = temp.replaceAll("\u001d!\u0011", "");
            temp = temp.replaceAll("\u001ba\u0001", "");
            temp = temp.replaceAll("\u001ba\0", "");
            temp = temp.replaceAll("\u001bi\u000f", "");
            results.add(temp);
        }
        return results;
    }

    public List<String> drawReport80() {
        List<String> list = new ArrayList<>();
        for(int i=0;i<datas.size();i++){
            try {
                MultipleItem item = datas.get(i);
                // Content loaded from JSON is converted back into its label class first.
                if(item.getContent() instanceof JSONObject){
                    switch (item.getItemType()){
                        case 1:
                            try {
                                Log.e("REPORT", item.getContent().toString());
                                item.setContent(JSON.parseObject(item.getContent().toString(), TitleLabel.class));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                        case 2:
                            try {
                                if(((JSONObject) item.getContent()).containsKey("qty"))
                                    item.setContent(JSON.parseObject(item.getContent().toString(), NameQtyTotalLabel.class));
                                else
                                    item.setContent(JSON.parseObject(item.getContent().toString(), NameTotalLabel.class));
                            } catch (Exception ex) {
                                try{
                                    item.setContent(JSON.parseObject(item.getContent().toString(), NameQtyTotalLabel.class));
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                }
                switch (item.getItemType()) {
                    case 1:
                        TitleLabel label = (TitleLabel) item.getContent();
                        String txt = "";
                        if (label.fontsize > 15) {
                            if (label.name.length() > 22)
                                txt += "\u001d!\u0001";
                            else
                                txt += "\u001d!\u0011";
                        }else{
                            txt += "\u001d!\0";
                        }
                        if (label.gravity == Gravity.CENTER)
                            txt += "\u001ba\u0001" + label.name;
                        else{
                            txt += "\u001ba\0";
                            if(label.name.length() > 50)
                                label.name = StringUtil.leftAdjust(label.name, 44);
                            txt += label.name;
                        }
                        list.add(txt);
                        break;
                    case 2:
                        if(item.getContent() instanceof NameQtyTotalLabel) {
                            NameQtyTotalLabel titem = (NameQtyTotalLabel) item.getContent();
                            list.add("\u001d!\0" + StringUtil.leftAdjust(titem.name, 18) + StringUtil.rightAdjust(titem.qty, 6) + StringUtil.rightAdjust(titem.total, 10) + StringUtil.rightAdjust(titem.percent, 8));
                        }else if(item.getContent() instanceof NameTotalLabel){
                            NameTotalLabel titem = (NameTotalLabel) item.getContent();
                            list.add("\u001d!\0" + StringUtil.leftAdjust(titem.name, 18) + StringUtil.rightAdjust(titem.total, 20));
                        }
                        break;
                    case 5:
                        break;
                    default:
                        System.out.println();
                        break;
                }
            }catch (Exception ex){
                Log.e("REPORT", "error "+ex.getMessage());
            }
        }
        return list;
    }

    public List<String> drawReport58() {
        List<String> list = new ArrayList<>();
        for(int i=0;i<datas.size();i++){
            MultipleItem item = datas.get(i);
            switch (item.getItemType()) {
                case 1:
                    if(item.getContent() instanceof JSONObject){
                        JSONObject jo = (JSONObject)item.getContent();
                        Log.e("RPT", jo.toJSONString());
                        TitleLabel label = JSON.parseObject(jo.toJSONString(), TitleLabel.class);
                        if(label != null) {
                            String txt = "";
                            if (label.fontsize > 15) {
                                if (label.name.length() > 22)
                                    txt += "\u001d!\u0001";
                                else
                                    txt += "\u001d!\u0001";
                            } else {
                                txt += "\u001d!\0";
                            }
                            if (label.gravity == Gravity.CENTER)
                                txt += "\u001ba\u0001" + label.name;
                            else {
                                txt += "\u001ba\0";
                                if (label.name.length() > 50)
                                    label.name = StringUtil.leftAdjust(label.name, 30);
                                txt += label.name;
                            }
                            list.add(txt);
                        }
                    }else {
                        TitleLabel label = (TitleLabel) item.getContent();
                        if(label != null) {
                            String txt = "";
                            if (label.fontsize > 15) {
                                if (label.name.length() > 22)
                                    txt += "\u001d!\u0001";
                                else
                                    txt += "\u001d!\u0001";
                            } else {
                                txt += "\u001d!\0";
                            }
                            if (label.gravity == Gravity.CENTER)
                                txt += "\u001ba\u0001" + label.name;
                            else {
                                txt += "\u001ba\0";
                                if (label.name.length() > 50)
                                    label.name = StringUtil.leftAdjust(label.name, 30);
                                txt += label.name;
                            }
                            list.add(txt);
                        }
                    }
                    break;
                case 2:
                    if(item.getContent() instanceof JSONObject){
                        JSONObject jo = (JSONObject)item.getContent();
                        if(jo.containsKey("qty"))
                            item.setContent(JSON.parseObject(jo.toJSONString(), NameQtyTotalLabel.class));
                        else
                            item.setContent(JSON.parseObject(jo.toJSONString(), NameTotalLabel.class));
                    }
                    if(item.getContent() instanceof NameQtyTotalLabel) {
                        NameQtyTotalLabel titem = (NameQtyTotalLabel) item.getContent();
                        list.add("\u001d!\0" + StringUtil.leftAdjust(titem.name, 14) + StringUtil.rightAdjust(titem.qty, 4) + StringUtil.rightAdjust(titem.total, 9) + StringUtil.rightAdjust(titem.percent, 4));
                    }else if(item.getContent() instanceof NameTotalLabel){
                        NameTotalLabel titem = (NameTotalLabel) item.getContent();
                        list.add("\u001d!\0" + StringUtil.leftAdjust(titem.name, 14) + StringUtil.rightAdjust(titem.total, 12));
                    }
                    break;
                case 5:
                    break;
                default:
                    System.out.println();
                    break;
            }
        }
        return list;
    }

}
