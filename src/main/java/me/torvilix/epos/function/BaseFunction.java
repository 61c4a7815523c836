/*
 * Contract for button actions. register adds the function to a FunctionManager, execute runs it
 * for a Button and View, and the remaining methods hold an authorized Employee.
 */
package me.torvilix.epos.function;

import android.view.View;

import me.torvilix.epos.data.Button;
import me.torvilix.epos.data.Employee;

public interface BaseFunction {
    public void register(FunctionManager p);
    public void execute(Button b, View v);
    public void resetAuthorized();
    public Employee getAuthorized();
    public void setAuthorized(Employee e);
}
