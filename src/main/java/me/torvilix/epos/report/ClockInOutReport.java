/*
 * Lists employee clock records, grouped under a heading for each employee name, with each row
 * giving the event type and its time. The records come from one query for all rows, with no time
 * condition, and are sorted by the records' own ordering so that each employee's entries sit
 * together.
 */
package me.torvilix.epos.report;

import com.j256.ormlite.dao.Dao;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.data.EmployeeTS;
import me.torvilix.epos.db.DAO;
import me.torvilix.epos.ui.activity.MultipleItem;

public class ClockInOutReport extends BaseReport {

    public static DateFormat SDF = new SimpleDateFormat("dd/MM HH:mm:ss");

    @Override
    public List<MultipleItem> genReport(HashMap<String, ReportFilter> filters) {
        super.genReport(filters);

        try {
            Dao<EmployeeTS, Long> dao = DAO.getInstance().getDao(EmployeeTS.class);
            List<EmployeeTS> list = null;
            try {
                list = dao.queryForAll();
                if (list != null) {
                    Collections.sort(list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The asterisk as a starting value makes the first record open a heading. After that,
            // a new heading opens whenever the name changes, ignoring case.
            String prevName = "*";
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    EmployeeTS ts = list.get(i);
                    if (!prevName.equalsIgnoreCase(ts.name)) {
                        prevName = ts.name;
                        datas.add(new MultipleItem(1, 1, new TitleLabel(prevName, 3, 20)));
                    }
                    datas.add(new MultipleItem(2, 1, new NameTotalLabel(getType(ts.type), SDF.format(ts.recordTime))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        addLine();
        addBlank();
        return datas;
    }

    /**
     * Maps the stored type code to its label. Codes 0, 2 and 3 have their own labels, and any
     * other code, 1 included, reads as CLOCK OUT.
     */
    private String getType(int type){
        if(type==0)
            return "CLOCK IN";
        else if(type==2)
            return "ON BREAK";
        else if(type==3)
            return "BACK BREAK";
        else
            return "CLOCK OUT";
    }

    @Override
    public String getName() {
        return ("Clock In Out Report");
    }
}
