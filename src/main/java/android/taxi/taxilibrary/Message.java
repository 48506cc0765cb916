/*
 * Plain field holder for one message record: ids, sender, unit and vehicle, type, text, sent date
 * and sent or deleted flags.
 */
package android.taxi.taxilibrary;

public class Message {
    public int IdSms;
    public boolean IsDeleted;
    public boolean IsSent;
    public String Remark;
    public String SentDate;
    public String SmsMessage;
    public String UnitId;
    public int VehicleId;
    public int IdTarget;
    public int IdInternalDepartment;
    public int SmsType;
    public int SenderId;
}
