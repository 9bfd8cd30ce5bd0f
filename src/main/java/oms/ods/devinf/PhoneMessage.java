package oms.ods.devinf;

/**
 * A notice the phone sends to the suite; listeners that read one add the fields they need.
 */
public class PhoneMessage {
}
