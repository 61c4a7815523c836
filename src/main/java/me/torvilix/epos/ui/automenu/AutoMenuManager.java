/*
 * Builds and drives a menu panel inside the current ScreenShowActivity that lets the user browse
 * major groups, then departments, then their items and size variants. One shared instance
 * positions the panel and fills four RecyclerViews. Calls flow down the hierarchy: updateMenu
 * picks a group, updateDept picks a department, updateItem loads its items and sizes, and resize
 * lays the lists out for that size count. Groups come either from a configured screen's button
 * layout or from every major group in the data source. Departments, items and sizes are cached per
 * id for the life of the instance. Public static fields hold the panel geometry and the current
 * size selection, and a stock quantity event on the bus redraws the item list.
 */
package me.torvilix.epos.ui.automenu;

import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.torvilix.epos.R;
import me.torvilix.epos.SettingUtils;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Department;
import me.torvilix.epos.data.MajorGroup;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.data.Screen;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.stock.QtyChanged;
import me.torvilix.epos.ui.activity.BaseActivity;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.UID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AutoMenuManager {

    /**
     * Current size selection, shared statically; updateItem clears both each time a department is
     * shown, so a size chosen in one department never carries over to the next.
     */
    public static String selected_prefix = "";
    public static int selected_size = 0;
    /**
     * Set to 0.8 by the constructor on tablets and left at 1 otherwise.
     */
    public float HEIGHT_RATIO = 1;
    List<MajorGroup> groups = null;
    /**
     * Id of the screen whose layout defines the major groups; the constructor replaces this
     * default with the SCREENGROUPID setting.
     */
    long mjg_screen_id = 10;
    private RecyclerView rvGroup;
    private RecyclerView rvDepartment;
    private RecyclerView rvItem;
    private RecyclerView rvSize;
    private ViewGroup gvTop;
    private Button btnGroup;
    /**
     * Becomes true once groups are built from a screen. Then updateDept takes departments from
     * each group's own children instead of the department table, and group ids are positions 1..n
     * rather than data-source ids.
     */
    private boolean USE_PAGE_ID_MODE = false;
    /**
     * Panel position and size computed by setAutoMenu and applied to the activity's menu view.
     */
    public static int x, y, WIDTH = 600, HEGIHT = 600;
    public static boolean fromAUTOMenu;

    /**
     * Departments per major-group id, filled lazily by getDeptsByMJGID; nothing in this class
     * evicts entries, so data changes show only in a new instance.
     */
    private final HashMap<Long, List<Department>> depts = new HashMap<>(50);
    /**
     * Listed (non-size) items per department id, filled by updateItem on a department's first
     * visit.
     */
    private final HashMap<Long, List<PLU>> plus = new HashMap<>(50);

    /**
     * One size variant of a department: the four-digit id prefix shared by its items and a display
     * name. Ordering uses the prefix alone, while equality needs both prefix and name, so one
     * prefix under two different names counts as two sizes.
     */
    class Size implements Comparable<Size>{
        String prefix;
        String sizename;
        public Size(String p, String n){
            // Keeps the first four characters; the callers shown pass either the literal "0000" or
            // an item id of at least eight digits, so the substring always has enough input.
            prefix = p.substring(0, 4);
            sizename = n;
        }

        @Override
        public int compareTo(Size o) {
            return prefix.compareTo(o.prefix);
        }

        @Override
        public boolean equals(Object obj) {
            Size b = (Size)obj;
            return (prefix+"@"+sizename).equals(b.prefix+"@"+b.sizename);
        }
    }

    /**
     * Size variants per department id, with the STN entry first once sorted; a department with no
     * sized items has no entry, which getSize reports as 0.
     */
    private final HashMap<Long, List<Size>> deptsSize = new HashMap<>();


    /**
     * Position (not id) of the group to reopen; 0 or an out-of-range value falls back to the first
     * group.
     */
    public static int last_mjg_idx_id;
    /**
     * Position of the department to reopen within the chosen group; 0 or out of range means the
     * first one.
     */
    public static int last_dept_idx_id;


    private static AutoMenuManager instance;

    /**
     * Lazily creates the shared instance on first use; its constructor registers it on the
     * EventBus, and release is the only place that unregisters it.
     */
    public static AutoMenuManager getInstance() {
        if (instance == null) {
            instance = new AutoMenuManager();

        }
        return instance;
    }

    /**
     * Unregisters and clears the shared instance, so the next getInstance starts with empty caches
     * and rereads the screen setting.
     */
    public static void release() {
        EventBus.getDefault().unregister(instance);
        instance = null;
    }

    public AutoMenuManager() {
        try{
            // An unparsable SCREENGROUPID falls back to a fixed id instead of failing
            // construction.
            mjg_screen_id = Long.parseLong(SettingUtils.getInstance().getSetting("SCREENGROUPID", "0"));
        }catch (Exception ex){
            mjg_screen_id = 9223372036854775806l;
        }

        // Registration lets onQtyChangedEvent receive QtyChanged events.
        EventBus.getDefault().register(this);
        if(UID.isTablet()){
            HEIGHT_RATIO = 0.8f;
        }
    }

    private boolean isHandy(){
        return ePOSApplication.IS_HAND_HELD;
    }

    private void resetPrefixAndSize() {
        selected_size = 0;
        selected_prefix = "";
    }

    /**
     * Dropping rvGroup makes the next updateMenu look up the views again and rebuild the group
     * list and its adapter; the caches are kept.
     */
    public void reset() {
        rvGroup = null;
    }


    /**
     * Delivered on the main thread, as view updates require; before the menu has been built rvItem
     * is null and nothing is redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQtyChangedEvent(QtyChanged evt) {

        try {
            if (rvItem != null){
                rvItem.getAdapter().notifyDataSetChanged();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public boolean isAutoMenu(){
        ScreenShowActivity a = (ScreenShowActivity) ePOSApplication.currentActivity;
        return a.vAutoMenu.getVisibility() == View.VISIBLE;
    }

    public void visibleMenu(){
        ScreenShowActivity a = (ScreenShowActivity) ePOSApplication.currentActivity;
        if(a.vAutoMenu!=null){
            a.vAutoMenu.setVisibility(View.VISIBLE);
        }
        if(a.vAutoMod!=null){
            a.vAutoMod.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Computes the panel rectangle for the device type. Handheld: full width from the origin, 200
     * px shorter than the screen. Tablet and other screens: placed right of the order list with a
     * 20 or 30 px gap, leaving 10 px at the right edge; e.g. a 400-wide order list on a 1280-wide
     * tablet gives x = 420 and WIDTH = 850. Height reaches the bottom of the order list (its
     * height plus its y), 8 px less on non-tablets.
     */
    private void setAutoMenu(){
        ScreenShowActivity a = (ScreenShowActivity) ePOSApplication.currentActivity;
        if(isHandy()){
            x=0;
            y=0;
            WIDTH = ePOSApplication.WIDTH;
            HEGIHT = ePOSApplication.HEIGHT-200;

        }else if(UID.isTablet()){
            x=((int)a.vOrderList.getLayoutParams().width)+20;
            y=12;
            WIDTH=ePOSApplication.WIDTH-x-10;
            HEGIHT = (int)(a.vOrderList.getLayoutParams().height+a.vOrderList.getY());

        }else {
            x=((int)a.vOrderList.getLayoutParams().width)+30;
            y=12;
            WIDTH=ePOSApplication.WIDTH-x-10;
            HEGIHT = (int)(a.vOrderList.getLayoutParams().height+a.vOrderList.getY()-8);
        }
        Log.e("AUTOMENU",  "x:y:width:heigt "+x+":"+y+":"+WIDTH+":"+HEGIHT);
        a.vAutoMenu.setBackgroundColor(Color.WHITE);

        a.vAutoMenu.setX(x);
        a.vAutoMenu.setY(y);
        // Raises the panel's elevation so it draws over sibling views with a lower z.
        a.vAutoMenu.setZ(100);
        a.vAutoMenu.getLayoutParams().width = WIDTH;
        a.vAutoMenu.getLayoutParams().height = HEGIHT;
        a.vAutoMenu.setVisibility(View.VISIBLE);
        // The tag marks the layout as done; showMenu checks it so setAutoMenu runs only once per
        // view.
        a.vAutoMenu.setTag("INITED");

    }



    public void setMJG(int fixedIDX) {


    }

    /**
     * Entry point: does nothing when isHK. Otherwise it lays out the panel on first show, or just
     * makes it visible later, hides vAutoMod and refreshes the lists.
     */
    public void showMenu() {

        if(ePOSApplication.isHK()  ){
            return;
        }

        ScreenShowActivity a = (ScreenShowActivity) ePOSApplication.currentActivity;
        if(a.vAutoMenu.getTag()==null){
            setAutoMenu();
        }else{
            a.vAutoMenu.setVisibility(View.VISIBLE);
        }
        if(a.vAutoMod!=null) {
            a.vAutoMod.setVisibility(View.INVISIBLE);
        }

        updateMenu(a.vAutoMenu);

    }

    public void resetSize() {
    }


    /**
     * Builds the group row on the first call (or after reset), then reopens the remembered group.
     * Everything runs inside one try, so a failure at any step stops the rest of the update and is
     * only printed; an empty group list, for example, makes get(0) throw.
     */
    public void updateMenu(final ViewGroup menuView) {
        try {
            if (rvGroup == null) {
                rvGroup = (RecyclerView) menuView.findViewById(R.id.rvGroup);
                rvDepartment = (RecyclerView) menuView.findViewById(R.id.rvDepartment);
                rvItem = (RecyclerView) menuView.findViewById(R.id.rvItem);
                rvSize = (RecyclerView) menuView.findViewById(R.id.rvSize);

                // a configured screen defines the major groups by its layout; otherwise use all groups
                Screen screen = DataSource.getScreen(mjg_screen_id);
                if (screen != null) {
                    USE_PAGE_ID_MODE= true;
                    groups = buildMjgFromScreen(screen);
                } else {
                    groups = new ArrayList<>(DataSource.getAllMJG());
                }


                Log.e("WEI", "found mjg " + groups.size() + " ");

                // Sorting by groupIndex keeps screen-built groups in button-position order, since
                // buildMjgFromScreen numbers them 1..n in that order.
                Collections.sort(groups, new Comparator<MajorGroup>() {
                    @Override
                    public int compare(MajorGroup lhs, MajorGroup rhs) {
                        return lhs.groupIndex.compareTo(rhs.groupIndex);
                    }
                });

                // Each list gets its own manager instance because a LayoutManager can be attached
                // to only one RecyclerView; resize replaces these with grids afterwards.
                LinearLayoutManager manager = new LinearLayoutManager(menuView.getContext(), LinearLayoutManager.HORIZONTAL, false);

                rvGroup.setLayoutManager(manager);

                manager = new LinearLayoutManager(menuView.getContext(), LinearLayoutManager.HORIZONTAL, false);
                rvDepartment.setLayoutManager(manager);

                rvGroup.setAdapter(new GroupAdapter(R.layout.view_automenu_group_btn_view, groups));
            }

            // last_mjg_idx_id is a position in the sorted list, but the group's groupIndex is what
            // gets passed on; 0 and out-of-range values both take the first group.
            if (last_mjg_idx_id != 0 && last_mjg_idx_id <=  groups.size() - 1){
                updateDept(groups.get(last_mjg_idx_id).groupIndex);
            } else {
                updateDept(groups.get(0).groupIndex);
            }

            // Handheld starts on the group list alone; btnGroup brings it back from the department
            // view that updateDept opens after a group is chosen.
            if(isHandy()){
                btnGroup = (Button)menuView.findViewById(R.id.btnGroup);
                gvTop = (ViewGroup)menuView.findViewById(R.id.gvTop);
                rvGroup.setVisibility(View.VISIBLE);
                rvDepartment.setVisibility(View.GONE);
                rvSize.setVisibility(View.GONE);
                btnGroup.setText("Choose MJG");
                btnGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try{
                            btnGroup.setText("Choose MJG");
                            if(rvGroup!=null){
                                rvGroup.setVisibility(View.VISIBLE);
                            }
                            if(rvDepartment!=null){
                                rvDepartment.setVisibility(View.GONE);
                            }
                            if(rvSize!=null){
                                rvSize.setVisibility(View.GONE);
                            }

                        }catch(Exception ex){
                            ex.printStackTrace();
                        }

                    }
                });

            }

            // Runs after updateDept, so the panel ends in the no-size layout: the size row is set
            // GONE and, off handheld, items get the 450 px height.
            resize(0);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns a screen layout into major groups. Each button of type 15 becomes a group named by its
     * bitmapImage and numbered in PositionComparator order. Its departments are the other buttons
     * inside its rectangle whose itemLink resolves to a department. With three group buttons, the
     * groups get groupIndex 1, 2 and 3, which getMJG later matches.
     */
    private List<MajorGroup> buildMjgFromScreen(Screen screen) {
        List<MajorGroup> mjgs = new ArrayList<MajorGroup>();
        List<me.torvilix.epos.data.Button> mjgBtns = new ArrayList<me.torvilix.epos.data.Button>();
        PositionComparator pc = new PositionComparator();
        List<me.torvilix.epos.data.Button> buttons = screen.buttons;
        for (int i = 0; i < buttons.size(); i++) {
            me.torvilix.epos.data.Button b = buttons.get(i);
            Log.e("WEI", b.buttonType + "caption "+ b.caption+" "+ b.bitmapImage+" "+b.tlCol+":"+b.width+":"+b.tlRow+":"+b.height);

            if (b.buttonType == 15) {
                mjgBtns.add(b);

            }
        }

        Collections.sort(mjgBtns, pc);
        int index = 0;
        while (index < mjgBtns.size()) {
            me.torvilix.epos.data.Button b = mjgBtns.get(index);
            MajorGroup mjg = new MajorGroup();
            mjg.groupName = b.bitmapImage;
            // Pre-increment makes the first group 1, not 0.
            mjg.groupIndex = new Long(++index);
            mjg.childs = new ArrayList<>();
            // departments are the buttons placed inside the group button's area
            List<me.torvilix.epos.data.Button> items = getWithIn(screen, b);
            Collections.sort(items, pc);
            for (int j = 0; j < items.size(); j++) {
                me.torvilix.epos.data.Button b1 = items.get(j);
                Department dept = DataSource.getDepartment(new Long(b1.itemLink));
                // Links that resolve to no department are skipped, so a group can end up with no
                // children; updateDept then returns without changing the lists.
                if (dept != null)
                    mjg.childs.add(dept);
            }
            Log.e("WEI", "child " + mjg.groupIndex + " " + mjg.childs.size());
            mjgs.add(mjg);
        }
        return mjgs;
    }


    /**
     * Containment is inclusive on every edge. With the group at tlCol 0 and width 4, a button at
     * tlCol 2 with width 2 ends at 4 and is included, while width 3 would end at 5 and is left
     * out. Other type-15 buttons are excluded even when nested.
     */
    private List<me.torvilix.epos.data.Button> getWithIn(Screen s, me.torvilix.epos.data.Button b) {
        List<me.torvilix.epos.data.Button> buttons = new ArrayList<me.torvilix.epos.data.Button>();
        List<me.torvilix.epos.data.Button> btns = s.buttons;
        for (int i = 0; i < btns.size(); i++) {
            me.torvilix.epos.data.Button b1 = btns.get(i);
            if (b1.buttonType != 15
                    && b1.tlCol >= b.tlCol && b1.tlCol + b1.width <= b.tlCol + b.width
                    && b1.tlRow >= b.tlRow && b1.tlRow + b1.height <= b.tlRow + b.height) {
                buttons.add(b1);
            }
        }
        return buttons;
    }


    /**
     * size is the department's size count including STN, so any value above 1 means real sizes
     * exist. Handheld uses one-column group and department lists and two-column items, and shrinks
     * gvTop by 100 px when the 100 px size row shows. Other devices use six-column grids and keep
     * items plus size row at 450 px (350 + 100, or 450 alone).
     */
    public void resize(int size) {
        if(isHandy()){
            rvGroup.setLayoutManager(new GridLayoutManager(ePOSApplication.currentActivity, 1));
            rvDepartment.setLayoutManager(new GridLayoutManager(ePOSApplication.currentActivity, 1));
            rvItem.setLayoutManager(new GridLayoutManager(ePOSApplication.currentActivity, 2));
            rvSize.setLayoutManager(new GridLayoutManager(ePOSApplication.currentActivity, 6));
            if(size>1){
                rvSize.setVisibility(View.VISIBLE);
                rvSize.getLayoutParams().height = 100;
                if(gvTop!=null){
                    gvTop.getLayoutParams().height = ePOSApplication.HEIGHT-320;
                }

                // At least three columns: 2 sizes give 3 columns, 5 sizes give 5.
                rvSize.setLayoutManager(new GridLayoutManager(ePOSApplication.currentActivity, (size<3?3:size)));
            }else{
                if(gvTop!=null)
                gvTop.getLayoutParams().height = ePOSApplication.HEIGHT-220;
                rvSize.setVisibility(View.GONE);
            }
            // Returning here keeps the six-column setup below from replacing the handheld grids.
            return;
        }
        try {
            rvGroup.getLayoutParams().height = 100;
            rvDepartment.getLayoutParams().height = 200;
            if(size>1){
                rvSize.setVisibility(View.VISIBLE);
                rvSize.getLayoutParams().height = 100;
                rvItem.getLayoutParams().height = 350;
            }else{
                rvSize.setVisibility(View.GONE);
                rvItem.getLayoutParams().height = 450;
            }
            rvGroup.setLayoutManager(new GridLayoutManager(ePOSApplication.currentActivity, 6));
            rvDepartment.setLayoutManager(new GridLayoutManager(ePOSApplication.currentActivity, 6));
            rvItem.setLayoutManager(new GridLayoutManager(ePOSApplication.currentActivity, 6));
            rvSize.setLayoutManager(new GridLayoutManager(ePOSApplication.currentActivity, 6));
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Passing false keeps both rows visible instead of switching a handheld to the department
     * view.
     */
    public void updateDept(Long groupID) {
        updateDept(groupID, false);
    }


    /**
     * Shows one group's departments and opens the remembered one, or the first. Outside page-id
     * mode the list comes from the department cache. In page-id mode the group's own children are
     * used, and an empty group returns before any list changes. An empty list outside that mode
     * makes depts.get(0) throw, which the catch only prints.
     */
    public void updateDept(Long groupID, boolean fromGroupChoice) {
        try {
            // Outside page-id mode this lookup supplies the handheld caption; page-id mode
            // replaces it with the screen-built group, whose ids are positions.
            MajorGroup mjg = DataSource.getMajorGroup(groupID);

            List<Department> depts = getDeptsByMJGID(groupID);
            if (USE_PAGE_ID_MODE) {
                mjg = getMJG(groupID);
                depts = mjg.childs;
                if (depts.size() == 0) return;
            }

            DepartmentAdapter deptAdapter = new DepartmentAdapter(R.layout.view_automenu_department_btn_view, depts);
            if (rvDepartment != null) {
                rvDepartment.setAdapter(deptAdapter);
            }
            Department dept = null;
            // last_dept_idx_id is a position; 0 or out of range selects the first department.
            if (last_dept_idx_id != 0 && last_dept_idx_id <=  depts.size() - 1) {
                dept = depts.get(last_dept_idx_id);
                updateItem(dept);
            } else {
                dept = depts.get(0);
                updateItem(dept);
            }
            // A handheld group pick swaps the group list for departments, captions btnGroup with
            // "< " and the group name, and lays out without the size row.
            if(isHandy() && fromGroupChoice){
                rvGroup.setVisibility(View.GONE);
                rvDepartment.setVisibility(View.VISIBLE);
                if(btnGroup!=null){
                    btnGroup.setText("< "+mjg.groupName);
                }
                resize(0);
            }else{
                rvGroup.setVisibility(View.VISIBLE);
                rvDepartment.setVisibility(View.VISIBLE);
                // Shows the size row only when the opened department has real sizes, that is, more
                // than the STN entry.
                int size = getSize(dept.id);
                rvSize.setVisibility(size>1?View.VISIBLE:View.GONE);
            }



        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up a screen-built group by its 1..n groupIndex; groupID is a primitive long, so the
     * Long is unboxed and compared by value. No match returns a fresh MajorGroup.
     */
    private MajorGroup getMJG(long groupID) {
        for (int i = 0; i < this.groups.size(); i++) {
            MajorGroup mjg = this.groups.get(i);
            if (mjg.groupIndex == groupID) return mjg;
        }
        return new MajorGroup();
    }

    /**
     * Keeps the group's departments with AgeRestriction below 999, sorts them by AgeRestriction
     * then id, and caches the list under the group id, so the scan runs once per group. E.g. (age
     * 0, id 5), (age 0, id 3) and (age 18, id 1) come out as ids 3, 5, 1.
     */
    private List<Department> getDeptsByMJGID(Long groupID) {
        List<Department> ds = depts.get(groupID);
        if (ds == null) {
            ds = new ArrayList<>();
            Iterator<Department> itr = DataSource.getAllDept().iterator();
            Log.e("WHYWHY", "ds hasnext " + itr.hasNext());
            while (itr.hasNext()) {
                Department dep = itr.next();
                if (dep.majorGroup == groupID.longValue() && dep.AgeRestriction < 999) {
                    ds.add(dep);
                }
            }
            Collections.sort(ds, new Comparator<Department>() {
                @Override
                public int compare(Department lhs, Department rhs) {
                    int result = lhs.AgeRestriction - rhs.AgeRestriction;
                    if (result == 0) {
                        return lhs.id.compareTo(rhs.id);
                    }
                    return result;
                }
            });
            Log.e("WHYWHY", "put " + groupID + " size " + ds.size());

            depts.put(groupID, ds);
        }

        Log.e("WHYWHY", "ds is " + ds.size());
        return ds;
    }

    /**
     * Number of sizes recorded for the department, STN included; 0 when it has no sized items or
     * updateItem has not loaded it yet.
     */
    private int getSize(long deptID) {
        List<Size> sizes = deptsSize.get(deptID);
        if(sizes!=null){
            return sizes.size();
        }
        return 0;
    }

    /**
     * Loads the department's items once and caches them: items whose id marks a size are folded
     * into Size entries, and the rest are listed. Every call also clears the size selection, binds
     * the adapters and resizes for the department's size count.
     */
    public void updateItem(Department dept) {

        List<PLU> pluitems = plus.get(dept.id);
        if (pluitems == null) {
            pluitems = new ArrayList<PLU>();
            List<PLU> plusTemp = DataSource.getPLUItems(dept.id);
            // This order also sets the order of sizes sharing a prefix, because the later sort by
            // prefix is stable.
            if(dept.SortScreenByName != null && dept.SortScreenByName){
                Collections.sort(plusTemp, new Comparator<PLU>() {
                    @Override
                    public int compare(PLU lhs, PLU rhs) {
                        try {
                            return lhs.itemDesc.compareTo(rhs.itemDesc);
                        } catch (Exception ex) {

                        }
                        return 0;

                    }
                });
            }else {
                Collections.sort(plusTemp, new Comparator<PLU>() {
                    @Override
                    public int compare(PLU lhs, PLU rhs) {
                        return (int) (lhs.id - rhs.id);
                    }
                });
            }

            for (int i = 0; i < plusTemp.size(); i++) {
                PLU p = plusTemp.get(i);
                String id = p.id + "";
                // items whose id starts with a size prefix are grouped as sizes instead of listed
                if (id.length() >= 8 && (id.startsWith("1111") || id.startsWith("2222") || id.startsWith("3333") || id.startsWith("4444") || id.startsWith("5555") || id.startsWith("6666"))) {
                    // The list starts with the STN entry under prefix 0000, so a department with
                    // sizes always counts at least two and sorts STN first.
                    List<Size> sizes = deptsSize.get(dept.id);
                    if (sizes == null) {
                        sizes = new ArrayList<>();
                        sizes.add(new Size("0000", "STN"));
                        deptsSize.put(dept.id, sizes);
                    }
                    // The name is the description's first word; id 22221234 with "Large Cola"
                    // gives prefix 2222 and name Large.
                    Size size = new Size(id, p.itemDesc.split(" ")[0]);
                    // contains uses Size.equals, so a repeat with the same prefix and first word
                    // is dropped.
                    if (!sizes.contains(size))
                        sizes.add(size);

                } else {
                    pluitems.add(p);
                }
            }
            List<Size> sizes = deptsSize.get(dept.id);
            if (sizes != null) {
                Collections.sort(sizes);
            }
            // Sorts the listed items by the department's rule, name or id, before caching them.
            Collections.sort(pluitems, new Comparator<PLU>() {
                @Override
                public int compare(PLU lhs, PLU rhs) {
                    if(dept.SortScreenByName != null && dept.SortScreenByName){
                        return lhs.itemDesc.compareTo(rhs.itemDesc);
                    }else
                        return (int) (lhs.id - rhs.id);
                }
            });
            plus.put(dept.id, pluitems);
        }
        // Resets the shared selection so a newly shown department starts with no size chosen.
        selected_size = 0;
        rvItem.setAdapter(new PLUAdapter(R.layout.view_automenu_plu_btn_view, pluitems));
        if (getSize(dept.id) > 0) {
            SizeAdapter.selected = null;
            selected_prefix = "";
            // The size adapter is rebound only for departments with sizes; otherwise rvSize keeps
            // its previous adapter, but resize hides it.
            rvSize.setAdapter(new SizeAdapter(R.layout.view_automenu_size_btn_view, deptsSize.get(dept.id)));
        } else {
            SizeAdapter.selected = null;
            selected_prefix = "";
        }
        resize(getSize(dept.id));
    }


}
