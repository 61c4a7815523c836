/*
 * Records a table ID together with the employee and terminal number tied to it, through public
 * fields and accessors.
 */
package me.torvilix.epos.socketio.data;

import me.torvilix.epos.data.Employee;

public class TableInfo {
    public String tableID;
    public Employee employee;
    public Integer termID;

    public TableInfo() {}

    public TableInfo(String tableID, Integer termID, Employee employee){
        this.tableID = tableID;
        this.employee = employee;
        this.termID = termID;
    }

    public String getTableID() {
        return tableID;
    }

    public void setTableID(String tableID) {
        this.tableID = tableID;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public Integer getTermID() {
        return termID;
    }

    public void setTermID(Integer termID) {
        this.termID = termID;
    }
    /**
     * Writes the same field as setTermID.
     */
    public void setTerMID(Integer termID){
        this.termID = termID;
    }
}
