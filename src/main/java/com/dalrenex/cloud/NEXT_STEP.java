/*
 * Enumerates six named next-step values, one of which is failed.
 */
package com.dalrenex.cloud;

public enum NEXT_STEP
{
	failed,
	formupload,
	alternateurl,
	buildrequest,
	putformupload,
	sameetagcopydone;
}
