package oms.ods.staus;

/**
 * Hears that the phone came or went; OdsStatus says which.
 */
public interface IDeviceConnectionObserver {

	void changed();
}
