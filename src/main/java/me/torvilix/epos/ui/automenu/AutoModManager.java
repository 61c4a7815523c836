/*
 * Steps the user through modifier choices for the last added order item, one modifier department
 * at a time, either in a pop-up dialog or in the screen's embedded auto-mod panel, chosen by the
 * MODDIALOG setting read at construction. checkMod and changeMod are the entry points; both sort
 * department modifiers by ModifierIndex into mods and call updateMod, which fills the item grid
 * for the department at current_dept_idx. Item taps in ModitemAdapter call next, which moves on
 * once the parent item's sub-items in that department reach the modifier's Quantity, and
 * returnToAutoOrPage closes the flow after the last department. State is shared through static
 * fields and ePOSApplication.lastOI, which getCount reads.
 */
package me.torvilix.epos.ui.automenu;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import me.torvilix.epos.OrderManager;
import me.torvilix.epos.R;
import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Department;
import me.torvilix.epos.data.Modifier;
import me.torvilix.epos.data.Orderitem;
import me.torvilix.epos.data.PLU;
import me.torvilix.epos.ePOSApplication;
import me.torvilix.epos.modifier.ModifierManager;
import me.torvilix.epos.modifier.OrderItemModListAdapter;
import me.torvilix.epos.ui.UIManager;
import me.torvilix.epos.ui.activity.ScreenShowActivity;
import me.torvilix.epos.utils.SettingsUtils;

public class AutoModManager {

    /**
     * Panel size and position; setAutoMod overwrites these when it places the panel.
     */
    public static int HEGIHT = 600;
    public static  int WIDTH = 600;
    /**
     * Cleared by release, so the next getInstance builds a new manager that reads MODDIALOG again.
     */
    private static AutoModManager instance;
    /**
     * Items of the department being shown, replaced on every updateMod and sorted by id.
     */
    public static List<PLU> plus;
    private RecyclerView rvOrderList;
    private OrderItemModListAdapter itemListAdapter;
    private TextView tvTitle;
    private Button btnDone;
    private Button btnNext;
    private Button btnPrev;

    public static int x;
    public static int y;
    /**
     * Set by changeMod when the auto menu was not showing; it lets showMod run without an
     * initialised auto menu and makes returnToAutoOrPage call showMenu instead of visibleMenu.
     */
    private boolean NOT_IS_AUTO_MENU = false;
    private long LAST_SCREEN_ID = 0;
    /**
     * Index into mods of the department on screen; updateMod(0) resets it at the start of each
     * showing.
     */
    public static int current_dept_idx = 0;

    /**
     * Set to false by checkMod and to true by changeMod.
     */
    public static boolean CHANGE_MODE = false;

    /**
     * Working copy of the sorted modifier list; showMod and showModDialog replace its contents
     * rather than the list object.
     */
    private List<Modifier> mods = new ArrayList<>();
    private Orderitem currentOI;
    private boolean SHOW_MOD_DIALOG = false;
    private AlertDialog dialog = null;
    private Button btnCancel = null;
    private RecyclerView rvItem;

    /**
     * The setting defaults to false, giving the embedded panel; a later change takes effect only
     * after release.
     */
    public AutoModManager(){
        SHOW_MOD_DIALOG =  SettingsUtils.getValue("MODDIALOG", false);

    }

    public static AutoModManager getInstance(){

        if(instance==null){
            instance = new AutoModManager();
        }

        return instance;
    }

    public static void release(){
        instance = null;
    }

   /**
    * Handles a newly added PLU, with ePOSApplication.lastOI as its order line.
    */
   public void checkMod(PLU plu){

       List<Modifier> mods4PLUItem = DataSource.getMods4PLUItem(plu.id);
       // Item-linked modifiers take precedence: when any exist they are added directly and
       // department modifiers are not consulted. For example, a modifier Quantity of 2 on a line
       // with qty 3 adds 6 of the linked item.
       if(mods4PLUItem.size()>0){
           Orderitem coi= ePOSApplication.lastOI;
           for(int i=0; i < mods4PLUItem.size(); i++ ){
               Modifier m = mods4PLUItem.get(i);
               PLU item = DataSource.getItem(new Long(m.ItemDepartmentLink));
               Log.e("CHG", " mods 4 plu "+ item.itemDesc + " "+ m.Quantity);
               OrderManager.getInstance().addItem(item, m.Quantity * (long) coi.qty ,item.id+"",
                       null,null, 0);
           }
           return;
       }

       // Otherwise department modifiers open the selection UI; an empty list shows nothing.
       List<Modifier> mods = DataSource.getMods4PLU(plu.id);

       Log.e("MODMOD"," plu "+ plu.itemDesc + " mods size  "+ mods.size());
       CHANGE_MODE = false;
       if(mods.size()>0){
           if(SHOW_MOD_DIALOG){
               showModDialog(mods);
           }else{
               showMod(mods);
           }
       }

   }

    /**
     * On handheld devices the panel sits at the origin, at full width and 200 px shorter than the
     * screen. Otherwise it sits 30 px right of the order list; for example, with a 500 px list on
     * a 1920 px screen, x = 530 and WIDTH = 1920 - 530 - 10 = 1380.
     */
    private void setAutoMod(){
        ScreenShowActivity currentActivity = (ScreenShowActivity)ePOSApplication.currentActivity;

        if(ePOSApplication.IS_HAND_HELD){

            x = 0;
            y =0;
            WIDTH = ePOSApplication.WIDTH;
            HEGIHT = ePOSApplication.HEIGHT-200;

        }else {

            x = currentActivity.vOrderList.getWidth()+30;
            y = 12;
            WIDTH = ePOSApplication.WIDTH - x-10;
            HEGIHT = (int)(currentActivity.vOrderList.getHeight()+currentActivity.vOrderList.getY()-8);
        }

        currentActivity.vAutoMod.setBackgroundColor(Color.WHITE);
        currentActivity.vAutoMod.setX(x);
        currentActivity.vAutoMod.setY(y);
        // A high Z keeps the panel drawn above the neighbouring views.
        currentActivity.vAutoMod.setZ(100);

        // The layout size is taken from AutoMenuManager's WIDTH and HEGIHT, not from the values
        // computed above.
        currentActivity.vAutoMod.getLayoutParams().width = AutoMenuManager.WIDTH;
        currentActivity.vAutoMod.getLayoutParams().height =  AutoMenuManager.HEGIHT;

        currentActivity.vAutoMod.setVisibility(View.VISIBLE);

        // The tag marks the panel as placed, so showMod calls setAutoMod only the first time and
        // afterwards just makes it visible.
        currentActivity.vAutoMod.setTag("INITED");

    }

    /**
     * Keeps one synthetic modifier per department, so repeated changeMod calls reuse and overwrite
     * the same object.
     */
    private  HashMap<Long ,Modifier> deptsMods = new HashMap<>();

    // Cached single-item modifier per department, created on first use
    private  Modifier getDeptsMods(long deptId){
        if(deptsMods.containsKey(deptId)){
            return deptsMods.get(deptId);
        }
        // Quantity 1 means next advances after a single pick in that department.
        Modifier m = new Modifier();
        m.MenuItem = false;
        m.Quantity = 1;
        m.ItemDepartmentLink = (int) deptId;
        m.recordID = System.currentTimeMillis();
        deptsMods.put(deptId , m);

        return m;
    }

    /**
     * Replaces an existing order line: it removes the line and stores the line's index and parent
     * index on a one-department modifier. ModitemAdapter then passes those values to addPLU with
     * the first item picked. lastOI is set to the parent so that getCount counts that parent's
     * sub-items.
     */
    public void changeMod(Orderitem oi){
        CHANGE_MODE = true;
        ePOSApplication.getCurrentOrder();

        // Captured before anything is shown, so returnToAutoOrPage can restore the view that was
        // active.
        NOT_IS_AUTO_MENU = !AutoMenuManager.getInstance().isAutoMenu();
        LAST_SCREEN_ID = ePOSApplication.currentScreenID;
        long itemIndex = oi.itemIndex;
        long parentIndex = oi.parent_index;

        OrderManager.getInstance().removeItem(oi);
        UIManager.showMessage(oi.name, true, true);
        oi.getParent();

        Modifier m =  getDeptsMods(oi.department_id);
        List<Modifier> mods = new ArrayList<>();
        m.change_idx = itemIndex;
        m.old_parent = parentIndex;
        m.no_done = true;
        mods.add(m);
        if(mods.size()>0){
            ePOSApplication.lastOI = oi.getParent();
            if(SHOW_MOD_DIALOG){
                showModDialog(mods);
            }else{
                showMod(mods);
            }
        }


    }

    /**
     * After removal the walk restarts at department 0. next then moves to department 1 if
     * department 0 is already satisfied; in dialog mode it otherwise redraws department 0.
     */
    public void deleteOI(Orderitem oi){
        OrderManager.getInstance().removeItem(oi);
        itemListAdapter.notifyDataSetChanged();
        current_dept_idx = 0;
        next();
    }

    /**
     * Returns -1 when no modifier exists at current_dept_idx, because the failed lookup is
     * swallowed.
     */
    public long getCurrentDepartmentID(){
        long deptID = -1;
        try{
            deptID = mods.get(current_dept_idx).ItemDepartmentLink;
        }catch(Exception ex){}
        return deptID;
    }

    /**
     * Dialog variant: the caller's list is sorted in place and then copied into mods. The view_mod
     * layout supplies its own item grid, order-line list and navigation buttons.
     */
    public void showModDialog(List<Modifier> m){

        if(m.size()<=0) return;
        Collections.sort(m, new Comparator<Modifier>() {
            public int compare(Modifier m1, Modifier m2) {
                return m1.ModifierIndex.compareTo(m2.ModifierIndex);
            }
        });
        this.mods.clear();
        this.mods.addAll(m);
        currentOI = ePOSApplication.lastOI;
        Activity activity = (ScreenShowActivity) ePOSApplication.currentActivity;

        ModifierManager.getInstance().resetState();

        LayoutInflater layoutInflaterAndroid = activity.getLayoutInflater();
        View v = layoutInflaterAndroid.inflate(R.layout.view_mod, null);
        this.rvItem = (RecyclerView) v.findViewById(R.id.rvItem);
        rvOrderList = (RecyclerView)v.findViewById(R.id.rvOrderList);
        if(rvOrderList!=null){
            rvOrderList.setLayoutManager(new GridLayoutManager(ePOSApplication.currentActivity, 1));
            itemListAdapter = new OrderItemModListAdapter();
            itemListAdapter.setCoi(ePOSApplication.lastOI);
            rvOrderList.setAdapter(itemListAdapter);
        }

        tvTitle = (TextView)v.findViewById(R.id.tvTitle);

        btnDone = (Button)v.findViewById(R.id.btnDone);
        btnPrev = (Button)v.findViewById(R.id.btnPrev);
        btnNext = (Button)v.findViewById(R.id.btnNext);
        btnPrev.setText("<<");
        btnNext.setText(">>");
        // Prev and Next start hidden; updateMod shows them only for departments with a Quantity of
        // 0 or less.
        btnPrev.setVisibility(View.INVISIBLE);
        btnNext.setVisibility(View.INVISIBLE);

        btnCancel = (Button)v.findViewById(R.id.btnCancel);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Done is refused while the current department has fewer items than its
                    // Quantity. Any exception, such as an empty mods list, closes the flow
                    // instead.
                    Modifier m =  mods.get(current_dept_idx);
                    if(m.Quantity > getCount(m)){
                        UIManager.alert("You must select "+ m.Quantity +" item(s");
                        return;
                    }
                    returnToAutoOrPage();

                }catch(Exception ex){
                    returnToAutoOrPage();

                }

            }
        });
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(current_dept_idx > 0){
                        current_dept_idx--;
                        updateMod(current_dept_idx);
                    }
                }catch(Exception ex){
                    returnToAutoOrPage();
                }

            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // next runs after the increment, so a department whose count is already met
                    // may be skipped before updateMod redraws.
                    if(current_dept_idx < (mods.size() -1)){
                        current_dept_idx++;
                        next();
                        updateMod(current_dept_idx);
                    }

                }catch(Exception ex){
                    returnToAutoOrPage();

                }
            }
        });

        // Only one modifier dialog exists at a time; an open one is dismissed before the new one
        // is built.
        if(dialog!=null){
            dialog.dismiss();
            dialog = null;
        }

        dialog = new AlertDialog.Builder(activity)
                .setView(v).create();
        dialog.show();
        // The fixed 1600x1000 size is applied after show(), once the dialog window exists.
        dialog.getWindow().setLayout(1600,1000);
        updateMod(0);
    }

    /**
     * Panel variant. It does nothing when the auto menu was never initialised (no tag), unless
     * changeMod ran while the auto menu was not in use.
     */
    public void showMod(List<Modifier> m){
        Activity activity = (ScreenShowActivity)ePOSApplication.currentActivity;

        if(((ScreenShowActivity)activity).vAutoMenu.getTag()==null){
            if(!NOT_IS_AUTO_MENU){
                return;
            }
        }

        if(((ScreenShowActivity)activity).vAutoMod.getTag()==null){
            setAutoMod();
        }else{
            ((ScreenShowActivity)activity).vAutoMod.setVisibility(View.VISIBLE);
        }

        // The panel takes the auto menu's place, which is hidden until returnToAutoOrPage restores
        // it.
        View autoMenu = ((ScreenShowActivity)activity).vAutoMenu;
        if(autoMenu!=null){
            autoMenu.setVisibility(View.GONE);
        }



        // An empty list keeps the previous mods, so updateMod(0) redraws the last set.
        if(m.size()>0){

            Collections.sort(m, new Comparator<Modifier>() {
                public int compare(Modifier m1, Modifier m2) {
                    return m1.ModifierIndex.compareTo(m2.ModifierIndex);
                }
            });
            this.mods.clear();


            this.mods.addAll(m);
        }


        // Title and Done are looked up in the panel on every call, so they point at the panel even
        // after a dialog was used.
        tvTitle = (TextView)((ScreenShowActivity)activity).vAutoMod.findViewById(R.id.tvTitle);
        btnDone = (Button)((ScreenShowActivity)activity).vAutoMod.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Modifier m =  mods.get(current_dept_idx);
                    if(m.Quantity > getCount(m)){
                        UIManager.alert("You must select "+ m.Quantity +" item(s");
                        return;
                    }
                    returnToAutoOrPage();
                }catch(Exception ex){
                    returnToAutoOrPage();
                }

            }
        });

        updateMod(0);

    }

    /**
     * Ends the selection: the dialog is dismissed, or the auto menu is brought back in the form
     * recorded in NOT_IS_AUTO_MENU.
     */
    private void returnToAutoOrPage() {
        if(SHOW_MOD_DIALOG){
            dialog.dismiss();
        }
        else if(NOT_IS_AUTO_MENU){
            AutoMenuManager.getInstance().showMenu();
        }else{
            AutoMenuManager.getInstance().visibleMenu();

        }
    }

    public ViewGroup getParent(){
        return ((ScreenShowActivity)ePOSApplication.currentActivity).vAutoMod;
    }
    /**
     * Redraws the selection for department idx and makes it current. In dialog mode the grid is
     * the dialog's rvItem; otherwise it is looked up in the panel.
     */
    public  void updateMod(int idx){
        AutoModManager.current_dept_idx = idx;

        Modifier m = mods.get(idx);

        updateDone();
        if(!SHOW_MOD_DIALOG){
            rvItem =  (RecyclerView)getParent().findViewById(R.id.rvItem);
        }else{
            // A positive Quantity is enforced through next and Done, so Prev and Next appear only
            // for optional departments, with Next hidden on the last one.
            if(m.Quantity>0){
                if(btnPrev != null){
                    btnPrev.setVisibility(View.INVISIBLE);
                    btnNext.setVisibility(View.INVISIBLE);
                }
            }else{

                if(btnPrev != null){
                    btnPrev.setVisibility(View.VISIBLE);
                    if(AutoModManager.current_dept_idx!= (mods.size()-1)) {
                        btnNext.setVisibility(View.VISIBLE);
                    }else{
                        btnNext.setVisibility(View.INVISIBLE);
                    }
                }

            }
        }
        // Column counts of 3 and 6 match the width fractions that ModitemAdapter gives each cell.
        GridLayoutManager layoutManager = new GridLayoutManager(getParent().getContext(), ePOSApplication.IS_HAND_HELD?3:6,  GridLayoutManager.VERTICAL, false);
        rvItem.setLayoutManager(layoutManager);
        try{

            plus = DataSource.getPLUItems(new Long(mods.get(idx).ItemDepartmentLink));


            Collections.sort(plus, new Comparator<PLU>() {
                public int compare(PLU o1, PLU o2) {
                    return (int)(o1.id - o2.id) ;
                }
            });

            ModitemAdapter adapter = new ModitemAdapter(R.layout.view_automenu_plu_btn_view, plus);
            if(SHOW_MOD_DIALOG){
                // In the dialog each cell is 1000/6 = 166 px wide instead of a sixth of
                // AutoMenuManager.WIDTH.
                adapter.width = 1000;
            }
            adapter.setMod(mods.get(idx));
            rvItem.setAdapter(adapter);
            Department department = DataSource.getDepartment((long) mods.get(idx).ItemDepartmentLink);
            // The title shows the department name and the position, for example "Sauces 2/3".
            tvTitle.setText(department.departmentDesc +" "+(AutoModManager.current_dept_idx+1)+"/"+mods.size());
            Log.e("MODMOD","before notified " + plus.size());
            adapter.notifyDataSetChanged();

            if(itemListAdapter!=null){
                itemListAdapter.notifyDataSetChanged();
            }

        }catch(Exception ex){
            Log.e("MODMOD","error "+ex.getMessage() );
        }

    }
    /**
     * Done is visible only on the last department. For example, with 3 modifiers it appears when
     * current_dept_idx is 2, and Next is hidden there too.
     */
    public void updateDone(){
        boolean isLast = (mods.size()-1)==current_dept_idx;
        if(btnDone != null){
            btnDone.setVisibility(isLast?View.VISIBLE:View.INVISIBLE);
            if(isLast){
                if(btnNext != null){
                    btnNext.setVisibility(View.INVISIBLE);
                }
            }

        }

    }


    /**
     * Counts the quantity already chosen for a department by summing the qty of the sub-items of
     * lastOI's parent whose department_id matches. For example, sub-items of qty 1 and 2 in that
     * department give 3. lastOI and its parent must be non-null.
     */
    public int getCount(Modifier modifier){
        Orderitem coi= ePOSApplication.lastOI;
        long deptId = modifier.ItemDepartmentLink;
        Log.e("MODMOD", coi.name + " deptid " + deptId);
        Orderitem parent = coi.getParent();
        Log.e("MODMOD", "parent "+ parent.name);

        List<Orderitem> subited = parent.getSubitem();
        int qtyC = 0;
            for(int i=0; i< subited.size(); i++){
                Orderitem oi = subited.get(i);
                if(oi.department_id == deptId){
                    qtyC +=oi.qty;
                }
            }
        Log.e("MODMOD", "parent qty "+ qtyC);


        return qtyC;
    }

    /**
     * Called after each pick. For a Quantity of 2, the first pick gives a count of 1 and the
     * dialog redraws the same department; the second gives 2 and moves on, or closes after the
     * last department.
     */
    public void next(){
        try{
            Modifier m =  mods.get(current_dept_idx);
            Log.e("MODMOD", "need quantity "+ m.Quantity + " got "+ getCount(m));
            if(itemListAdapter!=null){
                itemListAdapter.notifyDataSetChanged();
            }

            // Departments with a Quantity of 0 never advance on their own; the user moves on with
            // Next or Done.
            if(m.Quantity==0) return;
            if(getCount(m) >= m.Quantity){

                current_dept_idx++;
                if(current_dept_idx>=mods.size()){
                    returnToAutoOrPage();
                    return;
                }
                updateMod(current_dept_idx);
            }else if(SHOW_MOD_DIALOG){
                updateMod(current_dept_idx);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
