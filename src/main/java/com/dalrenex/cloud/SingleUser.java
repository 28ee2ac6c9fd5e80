/*
 * Holds one user account record built from a JSON object, with a default kept for any field that
 * the JSON lacks or gives in the wrong type. The constructor handles each key the same way: it
 * checks it with has, reads it with the typed getter, and catches a JSONException so that only
 * that field is skipped. The two GUID fields also catch the IllegalArgumentException from
 * UUID.fromString. The getters and setters after the constructor read and write the fields
 * directly, with no checks.
 */
package com.dalrenex.cloud;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleUser {
	
	/**
	 * The deprecated Date constructor counts years from 1900, so 2000 - 1900 = 100 gives 1 January
	 * 2000 in the device's local time zone.
	 */
	static Date InvalidTime = new Date(2000 - 1900, 0, 1);
	
	String FirstName = null;
	String LastName = null;
	String Email = null;
	
	/**
	 * The JSON constructor never reads these two dates, so they stay null until their setters are
	 * called.
	 */
	Date LastVisit;
	Date Created;
	
	String AssignedServer = null;
	 
	/**
	 * UserGuid and DomainId stay null when their key is missing or holds text that is not a valid
	 * UUID.
	 */
	UUID UserGuid ;
	/**
	 * These flags are plain fields with no initializer, so they are false unless the JSON sets
	 * them.
	 */
	boolean IsAdmin;
	boolean IsActivated ;
	boolean IsDeleted ;
	UUID DomainId ;
	boolean IsRootAdmin = false;
	
	/**
	 * 1073741824 is 2^30; both quota values keep these defaults unless the JSON has Quota or
	 * QuotaUsed as a long.
	 */
	long Quota = 1073741824;
	long QuotaUsed = 286000000;
	String ProductType = "GCLOUD";
	
	/**
	 * These three default to true, so a record that lacks the keys leaves them enabled.
	 */
	boolean HasStorage = true;
	boolean SnapshotBackup = true;
	boolean MountCloudStorage = true;
	
	/**
	 * The rights default to empty strings rather than null, so callers get a non-null value when
	 * the keys are absent.
	 */
	String ReadRight = "";
	String WriteRight = "";
	
	/**
	 * A null object leaves every field at its default. Keys are read one by one, so a bad value,
	 * such as a GUID that does not parse, skips only that field and the rest still load.
	 */
	public SingleUser(JSONObject JsonObj){
		if(JsonObj == null)
			return;
		// One variable is reassigned to each key before its block, so has and the getter always
		// use the same key.
		String name = "FirstName";
		
		if(JsonObj.has(name)){
			try{
				FirstName = JsonObj.getString(name);
			}catch(JSONException jex){
				
			}
		}
		
		name = "LastName";
		
		if(JsonObj.has(name)){
			try{
				LastName = JsonObj.getString(name);
			}catch(JSONException jex){
				
			}
		}
		
		name = "Email";
		
		if(JsonObj.has(name)){
			try{
				Email = JsonObj.getString(name);
			}catch(JSONException jex){
				
			}
		}
		
		name = "AssignedServer";
		
		if(JsonObj.has(name)){
			try{
				AssignedServer = JsonObj.getString(name);
			}catch(JSONException jex){
				
			}
		}
		
		name = "UserGuid";
		
		if(JsonObj.has(name)){
			try{
				String GuidString = JsonObj.getString(name);
				// Text such as "abc" makes fromString throw IllegalArgumentException, which the
				// multi-catch swallows, and UserGuid keeps its null default.
				UserGuid = UUID.fromString(GuidString);
			}catch(JSONException | IllegalArgumentException jex){
				
			}
		}
		
		name = "IsAdmin";
		
		if(JsonObj.has(name)){
			try{
				IsAdmin = JsonObj.getBoolean(name);
			}catch(JSONException jex){
				// This is the only key whose bad value is printed; the other keys fail silently.
				jex.printStackTrace();
			}
		}
		
		name = "IsActivated";
		
		if(JsonObj.has(name)){
			try{
				IsActivated = JsonObj.getBoolean(name);
			}catch(JSONException jex){
				
			}
		}

		name = "IsDeleted";
		
		if(JsonObj.has(name)){
			try{
				IsDeleted = JsonObj.getBoolean(name);
			}catch(JSONException jex){
				
			}
		}
		
		name = "DomainId";
		
		if(JsonObj.has(name)){
			try{
				String DomainIdString = JsonObj.getString(name);
				DomainId = UUID.fromString(DomainIdString);
			}catch(JSONException | IllegalArgumentException jex){
				
			}
		}
		
		name = "IsRootAdmin";
		
		if(JsonObj.has(name)){
			try{
				IsRootAdmin = JsonObj.getBoolean(name);
			}catch(JSONException jex){
				
			}
		}
		
		name = "Quota";
		
		if(JsonObj.has(name)){
			try{
				// A value that getLong cannot convert throws JSONException, and Quota then keeps
				// 1073741824.
				Quota = JsonObj.getLong(name);
			}catch(JSONException jex){
				
			}
		}
		name = "QuotaUsed";
		
		if(JsonObj.has(name)){
			try{
				QuotaUsed = JsonObj.getLong(name);
			}catch(JSONException jex){
				
			}
		}
		
		name = "ProductType";
		
		if(JsonObj.has(name)){
			try{
				ProductType = JsonObj.getString(name);
			}catch(JSONException jex){
				
			}
		}
		
		name = "HasStorage";
		
		if(JsonObj.has(name)){
			try{
				HasStorage = JsonObj.getBoolean(name);
			}catch(JSONException jex){
				
			}
		}
		
		name = "SnapshotBackup";
		
		if(JsonObj.has(name)){
			try{
				SnapshotBackup = JsonObj.getBoolean(name);
			}catch(JSONException jex){
				
			}
		}
		
		name = "MountCloudStorage";
		
		if(JsonObj.has(name)){
			try{
				MountCloudStorage = JsonObj.getBoolean(name);
			}catch(JSONException jex){
				
			}
		}
		
		name = "ReadRight";
		
		if(JsonObj.has(name)){
			try{
				ReadRight = JsonObj.getString(name);
			}catch(JSONException jex){
				
			}
		}
		
		name = "WriteRight";
		
		if(JsonObj.has(name)){
			try{
				WriteRight = JsonObj.getString(name);
			}catch(JSONException jex){
				
			}
		}
	}

	/**
	 * The accessors store and return values exactly as given: no null check, range check or
	 * copying, so a mutable Date set here stays shared with the caller.
	 */
	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String firstName) {
		FirstName = firstName;
	}

	public String getLastName() {
		return LastName;
	}

	public void setLastName(String lastName) {
		LastName = lastName;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public Date getLastVisit() {
		return LastVisit;
	}

	public void setLastVisit(Date lastVisit) {
		LastVisit = lastVisit;
	}

	public Date getCreated() {
		return Created;
	}

	public void setCreated(Date created) {
		Created = created;
	}

	public String getAssignedServer() {
		return AssignedServer;
	}

	public void setAssignedServer(String assignedServer) {
		AssignedServer = assignedServer;
	}

	public UUID getUserGuid() {
		return UserGuid;
	}

	public void setUserGuid(UUID userGuid) {
		UserGuid = userGuid;
	}

	public boolean isIsAdmin() {
		return IsAdmin;
	}

	public void setIsAdmin(boolean isAdmin) {
		IsAdmin = isAdmin;
	}

	public boolean isIsActivated() {
		return IsActivated;
	}

	public void setIsActivated(boolean isActivated) {
		IsActivated = isActivated;
	}

	public boolean isIsDeleted() {
		return IsDeleted;
	}

	public void setIsDeleted(boolean isDeleted) {
		IsDeleted = isDeleted;
	}

	public UUID getDomainId() {
		return DomainId;
	}

	public void setDomainId(UUID domainId) {
		DomainId = domainId;
	}

	public boolean isIsRootAdmin() {
		return IsRootAdmin;
	}

	public void setIsRootAdmin(boolean isRootAdmin) {
		IsRootAdmin = isRootAdmin;
	}

	public long getQuota() {
		return Quota;
	}

	public void setQuota(long quota) {
		Quota = quota;
	}

	public long getQuotaUsed() {
		return QuotaUsed;
	}

	public void setQuotaUsed(long quotaUsed) {
		QuotaUsed = quotaUsed;
	}

	public String getProductType() {
		return ProductType;
	}

	public void setProductType(String productType) {
		ProductType = productType;
	}

	public boolean isHasStorage() {
		return HasStorage;
	}

	public void setHasStorage(boolean hasStorage) {
		HasStorage = hasStorage;
	}

	public boolean isSnapshotBackup() {
		return SnapshotBackup;
	}

	public void setSnapshotBackup(boolean snapshotBackup) {
		SnapshotBackup = snapshotBackup;
	}

	public boolean isMountCloudStorage() {
		return MountCloudStorage;
	}

	public void setMountCloudStorage(boolean mountCloudStorage) {
		MountCloudStorage = mountCloudStorage;
	}

	public String getReadRight() {
		return ReadRight;
	}

	public void setReadRight(String readRight) {
		ReadRight = readRight;
	}

	public String getWriteRight() {
		return WriteRight;
	}

	public void setWriteRight(String writeRight) {
		WriteRight = writeRight;
	}

	
}
