/*
 * One named value of a shared object: its AMF data, set directly or from bytes with or without a
 * deserialize context, plus the shared object version, client id and operation of its last change.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{
	public AMFData getData();
	public int getLastClientId();
	public int getLastOperation();
	public int getSoVersion();
	public void incSlotVersion();
	public void setData(byte[] bytevalue);
	public void setLastClientId(int lastClientId);
	public void setLastOperation(int lastOperation);
	public void setSoVersion(int soVersion);
	public void setData(AMFData data);
	public void setData(byte[] bytevalue, AMFDataContextDeserialize dc);
}
