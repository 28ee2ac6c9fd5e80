/*
 * Holds constants shared across the app: display names for storage providers and their type codes,
 * price tiers, tag strings, service type numbers and fixed GUIDs. The fields without static need a
 * Common instance; the GUID fields are static and need none.
 */
package com.dalrenex.cloud;

import java.util.UUID;

public class Common {

	
	public final String ShortCircuitUrl = "ShortCircuitUrlToNamespace";
	
	/**
	 * The ten display names BYOC0 to BYOC9 are listed in the same order as the ten BYOC_ type
	 * codes below.
	 */
	public final String BYOC0 = "Google Cloud Storage";
	public final String BYOC1 = "Amazon S3";
	public final String BYOC2 = "Amazon S3 Compatible";
	public final String BYOC3 = "Rackspace Cloud Files US";
	public final String BYOC4 = "Rackspace Cloud Files UK";
	public final String BYOC5 = "Internap XipCloud";
	public final String BYOC6 = "Open Stack";
	public final String BYOC7 = "HP Cloud";
	public final String BYOC8 = "EMC Atmos";
	public final String BYOC9 = "Citrix ShareFile";
	
	public final String BYOC_GOOGLE = "GSD";
	public final String BYOC_AMAZONS3 = "S3";
	public final String BYOC_AMAZONS3_OTHERS= "S3CLONE";
	public final String BYOC_OPENSTACK_RACK_US = "OPENSTACK_RACK_US";
	public final String BYOC_OPENSTACK_RACK_UK = "OPENSTACK_RACK_UK";
	public final String BYOC_OPENSTACK_INTERNAP = "OPENSTACK_INAP";
	public final String BYOC_OPENSTACK_OTHERS = "OPENSTACK";
	public final String BYOC_OPENSTACK_HPC = "OPENSTACK_HPC";
	public final String BYOC_ATMOS = "ATMOS";
	public final String BYOC_SHAREFILE = "ShareFile";
	
	/**
	 * Each _BYWC price is higher than the plain price of the same tier, from 12.99 against 9.99 up
	 * to 329.99 against 299.99.
	 */
	public final double S2U = 9.99;
	public final double S5U = 19.99;
	public final double S10U = 34.99;
	public final double S20U = 64.99;
	public final double S50U =  149.99;
	public final double S100U =  249.99;
	public final double S200U =  299.99;
	
	public final double S2U_BYWC = 12.99;
	public final double S5U_BYWC = 25.99;
	public final double S10U_BYWC = 45.99;
	public final double S20U_BYWC = 84.99;
	public final double S50U_BYWC = 195.99; 
	public final double S100U_BYWC =  299.99;
	public final double S200U_BYWC =  329.99;
	
	public final double S50G = 14.99;
	public final double S200G =  59.99;
	public final double S500G =  149.99;
	public final String StorageDescriptorTag = "service_storage";
	public final String AccountInfoTag  = "acct_info";
	
	/**
	 * Service type numbers as int constants: 9, 8, 7 and 0. Quota_Unlimited uses 0 to mean no
	 * storage limit.
	 */
	public final int ServiceType_Main = 9;
	
	public final int ServiceType_HomeDir = 8 ; //SERVICE_TYPE_DALRENEX_HOMEDIR
	public final int ServiceType_ShareDir = 7; //SERVICE_TYPE_DALRENEX_SHAREDIR;
	public final int ServiceType_Others = 0; //SERVICE_TYPE_OTHERS;
	public final int Quota_Unlimited = 0; //unlimited storage
	
	
	public final static String CloudSyncFolderGuidStr = "43811DCD-8C5A-4EF9-B903-2EEA9CE88487";
	public final static String PeerShareFolderGuidString = "69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8";
	/**
	 * UUID.fromString throws IllegalArgumentException on a malformed string, which would fail
	 * class initialization.
	 */
	public final static UUID Atmos1ServiceGuid = UUID.fromString("F5C75FF3-EC1F-487B-AE96-E5AD148DDDE1");
	public final static UUID NameSpaceServiceGuid = UUID.fromString("AEEF8314-F40A-4115-8393-9A04DDB125A0");
	public final static UUID DalrenexStorageGuid = UUID.fromString("9b15b8cf-3299-40f2-92d2-9f4b60235ac1");
	public final static UUID AllUsersGroupGuid = UUID.fromString("4A752142-ACC7-4bfb-B25D-1F36E73E0024");
	public final static UUID HomeStorageServiceGuid = UUID.fromString("41ED6C26-D5F8-424F-A311-BB4FF88140E5");
	public final static UUID ShareFolderServiceGuid = UUID.fromString("12D56FBD-B7FC-48B9-8B11-6B989BDFB572");
	/**
	 * UUID.toString gives lowercase hex, so this string differs in case from the literal parsed
	 * above. It is static and not final, so it can be reassigned.
	 */
	public static String HomeStorageServiceString = HomeStorageServiceGuid.toString();

	
}
