/*
 * Status values returned by SRecord.fillFromString; NO_ERROR means the line parsed.
 */
package com.calrotec.wsnlibrary.service.bootloader;

public enum SRecordErrorCodes
{
	LENGTH_SREC_ERROR 
	,PARITY_SREC_ERROR
	,TYPE_SREC_ERROR
	,SYNTAX_SREC_ERROR
	,BYTE_COUNT_SREC_ERROR
	,PARAM_READ_SREC_ERROR
	,FCS_SREC_ERROR
	,NO_ERROR
}
