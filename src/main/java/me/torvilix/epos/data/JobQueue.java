/*
 * Holds one queued job in the ORMLite table "jobqueue": the request and its ID, a type, a status,
 * a retry count, the result and two timestamps. The type and status codes are static but not
 * final, and their static setters change the value that every later reader sees, including the
 * starting status of new jobs. Each instance field also has a plain getter and setter.
 */
package me.torvilix.epos.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "jobqueue")
public class JobQueue{
	public static int TYPE_JOB_FT_IT=1;
	
	/**
	 * Status codes: 100 for success, 0 for start and -1 for failed. The status field is a long, so
	 * these ints widen when assigned.
	 */
	public static int STATUS_SUCCESS=100;
	public static int STATUS_START=0;
	public static int STATUS_FAILED=-1;
    public static int getTypeJobFtIt() {
		return TYPE_JOB_FT_IT;
	}
	public static void setTypeJobFtIt(int typeJobFtIt) {
		TYPE_JOB_FT_IT = typeJobFtIt;
	}
	public static int getStatusSuccess() {
		return STATUS_SUCCESS;
	}
	public static void setStatusSuccess(int statusSuccess) {
		STATUS_SUCCESS = statusSuccess;
	}
	public static int getStatusStart() {
		return STATUS_START;
	}
	public static void setStatusStart(int statusStart) {
		STATUS_START = statusStart;
	}
	public static int getStatusFailed() {
		return STATUS_FAILED;
	}
	public static void setStatusFailed(int statusFailed) {
		STATUS_FAILED = statusFailed;
	}
    @DatabaseField(id = true)
    public Long id;
    @DatabaseField
    public String requestID;
    @DatabaseField
    public String request;
    @DatabaseField
    public int requestType = 0;
    @DatabaseField
    public String result = "";
    @DatabaseField
    public String resultCode = "";
    /**
     * jobType and status are indexed, so queries that filter on them can use the index.
     */
    @DatabaseField(index = true)
    public int jobType = 0;
    /**
     * Read from STATUS_START as each object is built. With the default, a new job starts at 0;
     * after setStatusStart(5), later jobs start at 5 while existing jobs keep their value.
     */
    @DatabaseField(index = true)
    public long status = STATUS_START;
    @DatabaseField
    public long retry = 0;
    /**
     * Both timestamps default to the moment of construction.
     */
    @DatabaseField
    public Date submitTime = new Date();
    @DatabaseField
    public Date lastTime = new Date();
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getRequestID() {
		return requestID;
	}
	public void setRequestID(String requestID) {
		this.requestID = requestID;
	}
	public String getRequest() {
		return request;
	}
	public void setRequest(String request) {
		this.request = request;
	}
	public int getRequestType() {
		return requestType;
	}
	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getResultCode() {
		return resultCode;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public int getJobType() {
		return jobType;
	}
	public void setJobType(int jobType) {
		this.jobType = jobType;
	}
	public long getStatus() {
		return status;
	}
	public void setStatus(long status) {
		this.status = status;
	}
	public long getRetry() {
		return retry;
	}
	public void setRetry(long retry) {
		this.retry = retry;
	}
	public Date getSubmitTime() {
		return submitTime;
	}
	public void setSubmitTime(Date submitTime) {
		this.submitTime = submitTime;
	}
	public Date getLastTime() {
		return lastTime;
	}
	public void setLastTime(Date lastTime) {
		this.lastTime = lastTime;
	}
	
}
