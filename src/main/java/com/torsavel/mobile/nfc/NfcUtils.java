/*
 * Writes a Wi-Fi name and password to an NFC tag as one NDEF message, reads them back, and reports
 * results through an NfcCallBack. init must run first: it keeps the activity and builds the
 * PendingIntent that enableForegroundDispatch hands to the adapter, so tags found while the
 * activity is in front come back as intents. writeNfcTag stores three records: a text record
 * holding the name and password joined by a newline, an application record for this package, and a
 * URI record. readNfcTag passes the first message to parseRecord, which needs the text record and
 * a matching application record before it splits the text. Errors are the small int codes declared
 * below, and 0 means success.
 */
package com.torsavel.mobile.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

public class NfcUtils {
    /**
     * Null when the device has no NFC hardware, so each method that uses it checks for null first.
     */
    private NfcAdapter mNfcAdapter;
    private PendingIntent mPendingIntent;
    private Activity activity;
    private NfcCallBack nfcCallBack;
    /**
     * Error codes that parseRecord and writeNfcTag return or that are passed to NFCReadError;
     * success is 0.
     */
    public static final int Err_Notag = 1;
    public static final int Err_NoNDEF = 2;
    public static final int Err_Exception = 3;
    public static final int Err_Parameter = 4;
    public static final int Err_Parse = 5;
    private static final String PACKETNAME = "com.torsavel.mobile";     //记录包名

    public void init(Activity context, Class<?> mainActivity) {
        activity = context;
        // Returns null on devices without NFC, which isSupport then reports.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // From API 31 a PendingIntent must state its mutability explicitly. Foreground dispatch has
        // the system fill tag extras into the intent, so it must be mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent = new Intent(context, mainActivity);
            mPendingIntent = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_MUTABLE);
        } else {
            Intent intent = new Intent(context, mainActivity);
            mPendingIntent = PendingIntent.getActivity(context, 0,
                    intent, 0);
        }
    }

    public void setCallBack(NfcCallBack nfcCallBack){
        this.nfcCallBack=nfcCallBack;
    }

    public boolean isSupport(){
        return mNfcAdapter != null;
    }

    public boolean isEnabled(){
        return mNfcAdapter != null && mNfcAdapter.isEnabled();
    }

    /**
     * With null filters and tech lists the adapter does not narrow which tags reach this activity.
     * The platform requires this call while the activity is resumed, and requires
     * disableForegroundDispatch before it pauses.
     */
    public void enableForegroundDispatch() {
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(activity, mPendingIntent, null, null);
    }

    public void disableForegroundDispatch() {
        if (mNfcAdapter != null)
            mNfcAdapter.disableForegroundDispatch(activity);
    }

    private NdefRecord createTextRecord(String text) {
        byte[] langBytes = Locale.CHINA.getLanguage().getBytes(Charset.forName("US-ASCII"));
        byte[] textBytes = text.getBytes(Charset.forName("UTF-8"));
        //将文本转换为UTF-8格式
        char status = (char) (langBytes.length);
        //设置状态字节编码最高位数为0
        byte[] data = new byte[1 + langBytes.length + textBytes.length];
        // Locale.CHINA gives the language "zh", so langBytes has 2 bytes and the status byte is
        // 0x02. Bit 7 clear marks UTF-8 and the low six bits hold the language length, which
        // parseTextRecord reads back.
        data[0] = (byte) status;
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        // The payload is the status byte, then the language code, then the text; for "Home\npass"
        // that is 1 + 2 + 9 = 12 bytes.
        System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);
        //设置语言编码
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
    }

    private NdefRecord createIOSRecord(String data){
        byte[] langBytes = Locale.CHINA.getLanguage().getBytes(Charset.forName("US-ASCII"));
        // A null argument throws here, and writeNfcTag turns that into Err_Exception.
        byte[] textBytes = data.getBytes(Charset.forName("UTF-8"));
        int langLength = langBytes.length;
        // The first byte is an NFC Forum URI identifier code and the rest is the string exactly as
        // passed in.
        byte[] payload = new byte[1 + textBytes.length];
        payload[0] = 0x04; // 表示URI前缀为https://
        System.arraycopy(textBytes, 0, payload, 1, textBytes.length);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_URI, new byte[0], payload);
    }

    /**
     * Fills wifiData[0] and wifiData[1] and returns 0, or returns Err_Parameter. When several
     * records are of the same kind, the last one in the array wins, and the URI record written by
     * writeNfcTag matches neither branch.
     */
    private int parseRecord(NdefRecord[] records, String[] wifiData) {
        NdefRecord appRecord = null;
        NdefRecord textRecord = null;
        for (NdefRecord ndefRecord : records) {
            // An application record made by createApplicationRecord has the external TNF and
            // carries the package name as its payload.
            if (ndefRecord.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE) {
                // 应用记录(AAR)
                appRecord = ndefRecord;
                // 处理 Text Record
            } else if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN
                    && Arrays.toString(NdefRecord.RTD_TEXT).equals(Arrays.toString(ndefRecord.getType()))) {
                try {
                    String type = new String(ndefRecord.getType(), "UTF-8");
                    String payload = new String(ndefRecord.getPayload(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                textRecord = ndefRecord;
            }

        }
        if(textRecord==null || appRecord==null){
            return Err_Parameter;
        }
        byte[] payload = appRecord.getPayload();
        try {
            String pStr = new String(payload, "UTF-8");
            // The match ignores case, and a tag whose application record names another package is
            // rejected.
            if(!activity.getPackageName().equalsIgnoreCase(pStr)){
               return Err_Parameter;
            }
            // textRecord already passed the TNF and type checks, so this does not return null
            // here.
            String text = parseTextRecord(textRecord);
            Log.d("NFCReader","读取到的长度 ："+text.length());
            // A limit of -1 keeps trailing empty strings, so "Home\n" gives ["Home", ""] and is
            // accepted with an empty password. A name or password that contains a newline gives
            // three or more parts and is rejected.
            String[] textRecords = text.split("\n",-1);
            if(textRecords==null || textRecords.length!=2){
                return Err_Parameter;
            }
            wifiData[0] = textRecords[0];
            wifiData[1] = textRecords[1];
            Log.d("NFCReader","读取到的wifi信息 ："+ wifiData[0]);
            return 0;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return Err_Parameter;
        }
    }

    /**
     * Returns null for anything other than a well-known Text record. For a status byte 0x02, the
     * octal masks 0200 and 0077 give bit 7 clear, so UTF-8, and a language length of 2, so the
     * text is read from offset 3 for payload.length - 3 bytes. An empty payload throws when
     * payload[0] is read.
     */
    public static String parseTextRecord(NdefRecord ndefRecord) throws UnsupportedEncodingException {
       /**
         *判断是否为NDEF文本记录
        */
       //判断TNF
       if (ndefRecord.getTnf() != NdefRecord.TNF_WELL_KNOWN) {
           return null;
       }
       //判断可变的长度的类型
       if (!Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
           return null;
       }
       //payload[0]的bit 7 是文本编码，bit 0-5 是语言编码的长度
       //获取数据
       byte[] payload = ndefRecord.getPayload();
       //判断状态值
       String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
       //获取语言编码的长度
       int languageCodeLength = payload[0] & 0077;
       //释放出数据
       return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
    }

    //读取nfc中存储的wifi信息
    public void readNfcTag(Intent intent) {
        // Without a callback there is nowhere to report, so the intent is dropped.
        if(nfcCallBack==null)
            return;
        String action = intent.getAction();
        // Any other action is reported as Err_NoNDEF.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent
                    .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            if (rawMsgs == null) {
                nfcCallBack.NFCReadError(Err_Notag);
                return;
            }

            NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
            for (int i = 0; i < rawMsgs.length; i++) {
                msgs[i] = (NdefMessage) rawMsgs[i];
            }
            //将读取的内容解析成字符串
            try {

            String[] wifiData = new String[2];
            // Only the first message is parsed. An exception thrown here or inside either callback
            // is printed, and no further callback is made.
            int nret=parseRecord(msgs[0].getRecords(), wifiData);
            if(nret==0) {
                String wifiName = wifiData[0];
                String password = wifiData[1];

                nfcCallBack.NFCReadSuccess(wifiName,password);
            }else
                nfcCallBack.NFCReadError(nret);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            nfcCallBack.NFCReadError(Err_NoNDEF);
        }
    }

    //将wifi信息写入nfc中
    public int writeNfcTag(Intent intent, String wifiName, String password, String encryptionType) {
        // Returns 0 once writeNdefMessage completes, Err_Parameter for a null name or password,
        // and Err_Exception for any exception.
        if (wifiName == null || password == null)
            return Err_Parameter;
        try {
            Tag detectedTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Ndef.get returns null for a tag without NDEF support, and the connect call on that
            // null then throws into the catch below.
            Ndef ndef = Ndef.get(detectedTag);
            ndef.connect();

            // The tag's capacity is logged next to the size of the message below.
            int maxLength = ndef.getMaxSize();

            String wifiTag = wifiName + "\n" + password;
            NdefRecord wifiNdefRecord = createTextRecord(wifiTag);

            NdefRecord appRec = NdefRecord.createApplicationRecord(activity.getPackageName());
            NdefRecord iosRecord = createIOSRecord(encryptionType);

            // The records go in the order text, application record, URI; parseRecord finds them by
            // TNF and type, not by position.
            NdefRecord[] recordArr = new NdefRecord[]{wifiNdefRecord, appRec,iosRecord};
            NdefMessage msg = new NdefMessage(recordArr);

            //判断长端
            Log.d("NFCReader", "writeNfcTag ：" +
                    "maxlength = " + maxLength + ", " +
                    "dataLength = " + msg.getByteArrayLength());

            ndef.writeNdefMessage(msg);
        }catch (Exception e){
            e.printStackTrace();
            return Err_Exception;
        }

        return 0;
    }
}
