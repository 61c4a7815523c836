/*
 * Sorts order items by the Course of their department, lowest first; course 1 sorts before course
 * 3 because 1 - 3 is negative. Any exception while looking up or comparing makes the pair compare
 * equal.
 */
package me.torvilix.epos.hardware.printing.printjobhandler;

import java.util.Comparator;

import me.torvilix.epos.data.DataSource;
import me.torvilix.epos.data.Department;
import me.torvilix.epos.data.Orderitem;

class OrderByCourse implements Comparator<Orderitem> {
    @Override
    public int compare(Orderitem a, Orderitem b) {
        try {
            Department d1 = DataSource.getDepartment(a.department_id);
            Department d2 = DataSource.getDepartment(b.department_id);

            return d1.Course - d2.Course;//lowest to highest
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }
}
