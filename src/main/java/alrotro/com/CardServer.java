/*
 * Drives a card-reader board over a serial output stream by building int frames from a fixed
 * template (lead values, length, command, data, then the trailer 0xb5 0x16) and writing each value
 * as one byte. Most operations go through the synchronized sendCmd_RecDataFild_With_Count family.
 * It stamps a rolling frame count into the command, records that count in the shared
 * Const_Uart_Attib receive helper, then polls that helper for the reply frame with the same count
 * and command for about five seconds. Reset, stripe-open and raw APDU calls instead write escape
 * sequences through sendCmdOnly and read nothing back. Stripe reads wait on the count recorded by
 * the last framed send, so a framed command must go out first. Timeouts compare wall-clock seconds
 * held in two separate start marks, so an outer wait is not reset by the sends it makes.
 */
package alrotro.com;

import android.os.Build;
import android.text.format.Time;

import com.calvonor.const_attib.BoardCmd;
import com.calvonor.const_attib.Const_Uart_Attib;

import java.io.IOException;
import java.io.OutputStream;

public class CardServer {
    final String TAG = "cardserver";
    /**
     * One Time object is reused by both timers, so each check refreshes it before reading the
     * seconds.
     */
    Time time = new Time();
    /**
     * Start second for the send and stripe waits; Time_Check_Start sets it on every framed send.
     */
    int TimeSecond ;
    /**
     * Start second for WaitCardInsert, kept apart because each CardIsInsert call restarts
     * TimeSecond.
     */
    int TimeSecond2 ;
    OutputStream mOutputStream;
    Const_Uart_Attib mConst_Uart_Attib;
    /**
     * Rolling frame count that starts at 16 and grows by one per framed send; only its low 8 bits
     * reach the wire, so the value after 255 goes out as 0.
     */
    int Frame_Count = 16;
    /**
     * Count searched for by the one-shot stripe check.
     */
    int Msr_Count = 16;
    private final int TIME1_OVER_SECOND = 5;
    private final int TIME2_OVER_SECOND =  2 ;
    int apdu_count = 0;

    public CardServer(Const_Uart_Attib mConst_Uart_Attib, OutputStream mOutputStream) {
        this.mOutputStream = mOutputStream;
        this.mConst_Uart_Attib = mConst_Uart_Attib;
    }

    /**
     * The data and Len arguments are not read. The stripe reader is closed without waiting, given
     * 100 ms to settle, and then a literal frame is sent and its reply waited for.
     */
    public String CardControlInit(int[] data, int Len) {
        int[] res;
        sendCmdOnly(BoardCmd.CloseMsr);
        sleep(100);
        // The literal array is built fresh on each call, so having its count field overwritten by
        // the send does not affect later calls.
        res = sendCmd_RecDataFild_With_Count(0x68, 0x68, 0x68, 0x00, 0x02, 0x00, 0x68, 0x58, 0x04, 0xfe, 0x11, 0x16);
        debug.e("cardState.length:" +res.length +"  " );
        // the reply bytes are returned as characters
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < res.length; i++) {
            // Each reply value becomes one character: 0x41 becomes 'A', and a timeout's three
            // zeros become three NUL characters.
            str.append(String.format("%c", (char) res[i]));
        }
        debug.d(TAG, "CardControlInit = " + str.toString());
        return str.toString();
    }
    /**
     * Either switch command counts as acknowledged only when the first reply value is 0x33; the
     * {0,0,0} returned on timeout gives false.
     */
    public boolean CardChaneSwitch(boolean isBigCard) {
        int[] data;
        if (isBigCard == true) {
            data = sendCmd_RecDataFild_With_Count(BoardCmd.Switch2BigCard);
        } else {
            data = sendCmd_RecDataFild_With_Count(BoardCmd.Switch2LittleCard);
        }
        if (data[0] == 0x33)
            return true;
        else
            return false;
    }

    /**
     * Uses the variant that also gives up when the receive helper reports busy, returning {0,0,0}
     * in that case.
     */
    public int[] SecureGetStatus(){
        return  sendCmd_RecDataFild_With_Count_Special(BoardCmd.TampState);
    }
    public int[] SecureResetStatus(){
        return  sendCmd_RecDataFild_With_Count(BoardCmd.TampReset);
    }
    public boolean MSR_Open(){
        // The stripe-open escape sequence is written without framing or waiting for a reply, so
        // true only means the bytes were written or the write error was printed.
        sendCmdOnly(0x1b ,0x23 ,0x23 ,0x43, 0x4d, 0x43, 0x43, 0x00, 0x01, 0x10);
        return true;
    }
    /**
     * Waits for a 0x52 stripe frame carrying the count of the most recent framed command, for up
     * to about 15 seconds.
     */
    public int[] MSR_Wait_Swape(){
       return  MSR_RecCmdData(mConst_Uart_Attib.Current_Open_Count) ;
    }
    /**
     * Checks once, with no waiting, for a 0x52 frame with count Msr_Count; it returns an empty
     * array when none is there yet.
     */
    public int[] MSR_CheckIsSwaped(){
        int[] temp2 = new int[0];
        int res = mConst_Uart_Attib.Search_Protocol_Frame(Msr_Count, 0x52);
        if (res > 0) {
            temp2 = mConst_Uart_Attib.Get_Protocol_Frame_Data_Field();
            if (temp2.length < 1) {
                debug.d(TAG, "msr proc err ");
            }
        }
        return temp2;
    }
    public boolean MSR_Close(){
        sendCmd_RecDataFild_With_Count(BoardCmd.CloseMsr);
        return true;
    }
    /**
     * Polls CardIsInsert every 5 ms until the seconds timer passes 5 + 5 = 10. Each poll is a full
     * framed exchange that can block for about five seconds itself, so the real wait can run
     * longer.
     */
    public boolean WaitCardInsert() {
        Time_Check_Start2();
        while (!CardIsInsert()) {
            sleep(5);
            if (TimeIsOver2(TIME1_OVER_SECOND + 5)) {
                debug.e("quck", "time is over -wait card");
                return false;
            }
        }
        return true;
    }

    public int[] CardReset() {
        // The returned {0} is a placeholder, because no answer-to-reset is read from the board.
        int[] ResetData = {0 };
        // Fixed escape prefix followed by sub-code 0x11 and two more values, written raw without a
        // frame count.
        sendCmdOnly(0x1b ,0x23 ,0x23 ,0x43, 0x4d, 0x43, 0x43, 0x11, 0x01, 0x10);
        return ResetData;
    }

    public int[] CardResetESAM() {
        int[] ResetData = {0 };
       // Same as CardReset except for sub-code 0x21.
       sendCmdOnly(0x1b ,0x23 ,0x23 ,0x43, 0x4d, 0x43, 0x43, 0x21, 0x01, 0x10);
        return ResetData;

    }


    public int[] CardApduExchangeTT2() {
        // The APDU header declares 0x0e = 14 body bytes, followed by a trailing 0, for 20 values
        // in total.
        int [] CardApdu2= {0x00, 0xa4, 0x04, 0x00, 0x0e, 0x31, 0x50, 0x41, 0x59, 0x2e, 0x53, 0x59, 0x53, 0x2e, 0x44, 0x44, 0x46, 0x30, 0x31,0};
        // The escape header with sub-code 0x12 carries the APDU length (20). The APDU is then
        // written as a separate raw write, and sendCmdOnly's {0,0,0} placeholder is returned
        // instead of a card reply.
        sendCmdOnly( 0x1b ,0x23 ,0x23 ,0x43, 0x4d, 0x43, 0x43, 0x12, CardApdu2.length);
        return sendCmdOnly(0x00, 0xa4, 0x04, 0x00, 0x0e, 0x31, 0x50, 0x41, 0x59, 0x2e, 0x53, 0x59, 0x53, 0x2e, 0x44, 0x44, 0x46, 0x30, 0x31, 0x00 );
    }
    public int[] CardApduExchangeTT() {
        // Sends a 5-value APDU header with sub-code 0x12, then the APDU itself; no reply is read.
        sendCmdOnly( 0x1b ,0x23 ,0x23 ,0x43, 0x4d, 0x43, 0x43, 0x12, new int[]{0, 0x84, 0, 0, 8}.length);
        return sendCmdOnly(0,0x84,0,0,8);
    }
    public int[] CardApduExchangeTTeSAM() {
        // Identical to CardApduExchangeTT except for sub-code 0x22.
        sendCmdOnly( 0x1b ,0x23 ,0x23 ,0x43, 0x4d, 0x43, 0x43, 0x22, new int[]{0, 0x84, 0, 0, 8}.length);
        return sendCmdOnly(0,0x84,0,0,8);
    }

    public int[] CardApduExchangeSub (int[] sendBuffer){
        final int [] frameTemplate   =  {0x68,0x68,0x68,0x00,0x05,0x00,0x68,0x55, 0x00, 0x84,0x00,0x00,0x08, 0xb5, 0x16};
        // Size is the template minus its 5 placeholder data values plus the payload: a 5-value
        // APDU gives 15 - 5 + 5 = 15 values.
        int[] buffer =new int[ frameTemplate.length    + sendBuffer.length - 5 ];
        // 8-int frame header, then the payload, then the 2-int trailer
        System.arraycopy( frameTemplate, 0, buffer, 0, BoardCmd.FRAME_OFFSET_DATA_FIELD );
        // Only the low length byte is set, and the byte after it keeps the template's value.
        // Payloads longer than 255 therefore state a wrong length here, unlike Package_Send_Data.
        buffer[ BoardCmd.FRAME_OFFSET_LEN_FIELD ] = sendBuffer.length & 0xff;
        System.arraycopy(sendBuffer, 0, buffer, BoardCmd.FRAME_OFFSET_DATA_FIELD, sendBuffer.length);
        // The trailer is rewritten because the header copy stops before the template's data and
        // trailer.
        buffer[ buffer.length -1 ] =0x16;
        buffer[ buffer.length -2 ] =0xb5;
        return sendCmd_RecDataFild_With_Count(buffer);
    }

    public boolean CardIsInsert() {
         // A card is treated as present when the little-card switch command is acknowledged with
         // 0x33.
         return  CardChaneSwitch(false);
    }
    public int[] CardApduExchange2 (int[] sendBuffer){

        // Counts APDU exchanges; nothing here reads the count back.
        apdu_count ++ ;
        debug.ii(  TAG , "send:{"  + intArray2StringHex(sendBuffer) + "}");
        int[] res = CardApduExchangeSub(sendBuffer);
        debug.ee( TAG , "rec:{"  + intArray2StringHex(res) + "}");
        // Each exchange is followed by a fixed 500 ms pause, which holds up the calling thread.
        sleep(500);
        return res;

    }

    private StringBuilder intArray2StringHex(int... command) {
        StringBuilder strHEX = new StringBuilder();
        for (int i =0;i<command.length;i++)  {
            // Each value gets a leading comma and at least two hex digits: {0x00, 0xa4} becomes
            // ",00,a4".
            strHEX.append(String.format(",%02x",command[i]));
        }
        return strHEX;
    }

    public boolean key_download(int key_index, int[] pKeyData, int key_len  ){
        // Each key slot is 32 bytes wide: index 3 gives address 96, sent as 0x60 then 0x00.
        int addr = key_index*32;

        // Index 0 is refused because it maps to address 0. Index 128 (address 4096) is still
        // accepted, but 129 (4128) is not, and neither is a key over 32 bytes. pKeyData must hold
        // at least key_len values, or the copy below throws.
        if((addr > (4*1024)) || (key_len > 32) || (addr == 0))
        {
            debug.e("key_download :if(addr>(4*1024)  || (key_len > 24))"+ key_len +","+ pKeyData.length);
            return false;
        }
        // This template differs from the APDU template only in its eighth value, 0x57.
        final int [] frameTemplate   =  {0x68,0x68,0x68,0x00,0x05,0x00,0x68,0x57, 0x00, 0x84,0x00,0x00,0x08, 0xb5, 0x16};
        // Payload is address low, address high, key length, a zero, then the key bytes.
        int[] sendBuffer = new int [key_len+4];
        sendBuffer[0] = addr&0xff;
        sendBuffer[1] = (addr>>8)&0xff;
        sendBuffer[2] = (0xff&(key_len));
        sendBuffer[3] = 0;
        System.arraycopy(pKeyData, 0, sendBuffer, 4, key_len );

        int[] buffer =new int[ frameTemplate.length    + sendBuffer.length - 5 ];
        System.arraycopy( frameTemplate, 0, buffer, 0, BoardCmd.FRAME_OFFSET_DATA_FIELD );
        buffer[ BoardCmd.FRAME_OFFSET_LEN_FIELD ] = sendBuffer.length & 0xff;
        System.arraycopy(sendBuffer, 0, buffer, BoardCmd.FRAME_OFFSET_DATA_FIELD, sendBuffer.length);
        buffer[ buffer.length -1 ] =0x16;
        buffer[ buffer.length -2 ] =0xb5;

        int[] data = sendCmd_RecDataFild_With_Count( buffer );

        // Only a 3-value reply starting with 0 counts as failure; the {0,0,0} returned on timeout
        // matches this. Every other reply, including an empty one, is reported as success.
        if(data.length==3)
        {
            if(data[0]==0)
            {
                debug.d("  key_download fail:" + data.length);
                return  false;
            }
        }
        return true;
    }
    public int[] key_upload(int key_index, int[] pKeyData2, int key_len  ){
        int addr = key_index*32;

        // Out-of-range values are only logged here; the request is still sent.
        if((addr > (4*1024))||(key_len > 32))
        {
            debug.e("key_download:if(addr>(4*1024)  || (key_len > 24))");
        }
        final int [] frameTemplate =  {0x68,0x68,0x68,0x00,0x05,0x00,0x68,0x56, 0x00, 0x84,0x00,0x00,0x08, 0xb5, 0x16};
        // The payload is the 4-value address and length header followed by key_len zeros. For
        // key_len 16, that is 20 values, sent with length bytes 0x14 and 0x00 in a 30-value frame.
        int[] sendBuffer = new int [4+key_len];
        for (int i = 0;i<sendBuffer.length;i++)
            sendBuffer[i] = 0;

        sendBuffer[0] = addr&0xff;
        sendBuffer[1] = (addr>>8)&0xff;
        sendBuffer[2] = key_len&0xff;//低八位
        sendBuffer[3] = ((key_len&0xff00)>>8);//高八位

        int[] buffer = new int[frameTemplate.length + sendBuffer.length - 5];

        // The local template is a new array on each call, so writing the length into it before the
        // copy does not affect other calls.
        frameTemplate[BoardCmd.FRAME_OFFSET_LEN_FIELD]=(sendBuffer.length&0xff);//取得数据的长度
        frameTemplate[BoardCmd.FRAME_OFFSET_LEN_FIELD + 1]=((sendBuffer.length&0xff00)>>8);//取得数据的长度
        System.arraycopy(frameTemplate,0,buffer,0,BoardCmd.FRAME_OFFSET_DATA_FIELD );
        System.arraycopy(sendBuffer,0,buffer,BoardCmd.FRAME_OFFSET_DATA_FIELD,sendBuffer.length );
        buffer[ buffer.length -1 ] =0x16;
        buffer[ buffer.length -2 ] =0xb5;

        // The raw reply data field is returned, or {0,0,0} on timeout.
        int[] data = sendCmd_RecDataFild_With_Count( buffer );

        return data;
    }
    public int[] key_upload_sub(int key_index, int[] pKeyData2, int key_len  ){
        // Slots here are 24 bytes wide: index 2 gives address 48 (0x30).
        int addr = key_index*24;

        if((addr > (4*1024))||(key_len > 24))
        {
            debug.e("key_upload_sub (addr>(4*1024)  || (key_len > 24))"+ key_len);
        }

        final int [] frameTemplate   =  {0x68,0x68,0x68,0x00,0x05,0x00,0x68,0x56, 0x00, 0x84,0x00,0x00,0x08, 0xb5, 0x16};
        // Only the 4-value address and length header is sent, so the frame's length field is 4
        // whatever key_len is.
        int[] sendBuffer = new int [4];
        for (int i = 0;i<sendBuffer.length;i++)
            sendBuffer[i] = 0;

        sendBuffer[0] = addr&0xff;
        sendBuffer[1] = (addr>>8)&0xff;
        sendBuffer[2] = key_len&0xff;//低八位
        sendBuffer[3] = ((key_len&0xff00)>>8);//高八位

        int[] buffer = new int[frameTemplate.length + sendBuffer.length - 5];

        frameTemplate[BoardCmd.FRAME_OFFSET_LEN_FIELD]=(sendBuffer.length&0xff);//取得数据的长度
        frameTemplate[BoardCmd.FRAME_OFFSET_LEN_FIELD + 1]=((sendBuffer.length&0xff00)>>8);//取得数据的长度
        System.arraycopy(frameTemplate,0,buffer,0,BoardCmd.FRAME_OFFSET_DATA_FIELD );
        System.arraycopy(sendBuffer,0,buffer,BoardCmd.FRAME_OFFSET_DATA_FIELD,sendBuffer.length );
        buffer[ buffer.length -1 ] =0x16;
        buffer[ buffer.length -2 ] =0xb5;

        int[] data = sendCmd_RecDataFild_With_Count( buffer );

        return data;
    }

    public int[] send_apdu_and_rec_apdu( int [] send_apdu  ){
        BoardCmd.CardApdu2[ BoardCmd.FRAME_OFFSET_LEN_FIELD ] = send_apdu.length;
        // send_apdu must already be a complete frame. It is sent as given, apart from the count
        // field the send stamps into it.
        int[] rec_apdu = sendCmd_RecDataFild_With_Count( send_apdu );

        if( rec_apdu.length == 0 ){
            rec_apdu = new int[0];
        }

        return rec_apdu;
    }
    private int[] sendCmd_RecDataFild_With_Count_Special(int... command) {
        // The result stays {0,0,0} when the reply times out, the helper is busy, or the write
        // fails.
        int[] data = {0, 0, 0,};
        synchronized (this) {
            Time_Check_Start();
            StringBuilder strHEX = new StringBuilder();
            try {
                // The caller's array is modified in place. For a shared BoardCmd constant, the
                // last count stays stored in that constant.
                command[BoardCmd.FRAME_OFFSET_COUNT_FIELD] = (Frame_Count & 0xff);
                mConst_Uart_Attib.Current_Open_Count = (Frame_Count & 0xff);
                Frame_Count++;
                for (int i = 0; i < command.length; i++) {
                    mOutputStream.write(command[i]);
                    strHEX.append(" " + Integer.toHexString(command[i]));
                }
                debug.i(TAG, "tamp send = " + strHEX.toString());
                while (true) {
                    // A reply must match both the count just sent and this command's command
                    // value. Frames from earlier commands are skipped until the timeout.
                    if (mConst_Uart_Attib.Search_Protocol_Frame((mConst_Uart_Attib.Current_Open_Count & 0xff), command[BoardCmd.FRAME_OFFSET_CMD_FIELD]) > 0) {
                        data = mConst_Uart_Attib.Get_Protocol_Frame_Data_Field();
                        debug.i(TAG, "tamp  get frame ");
                        // The receive buffer is cleared after a match so the same frame cannot
                        // satisfy a later search.
                        mConst_Uart_Attib.Clear_Buffer();
                        break;
                    }

                    if (TimeIsOver(TIME1_OVER_SECOND)) {
                        break;
                    }

                    // Unlike the general send, a busy receive helper ends the wait at once.
                    if (mConst_Uart_Attib.isBusy()) {
                        break;
                    }
                    sleep(50);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return data;
        }
    }

    private int[] sendCmd_RecDataFild_With_Count(int... command){
        // The lock on this object serializes framed sends, so Frame_Count and Current_Open_Count
        // stay paired with one outstanding request. It is the same lock MSR_RecCmdData holds, and
        // sendCmdOnly does not take it.
        synchronized(this) {
            int[] data = {0, 0, 0,};
            Time_Check_Start();
            StringBuilder strHEX = new StringBuilder();
            try {
                // The count is written before any byte goes out, so the board sees it and the
                // reply search below can expect it.
                command[ BoardCmd.FRAME_OFFSET_COUNT_FIELD ] =( Frame_Count & 0xff );
                mConst_Uart_Attib.Current_Open_Count  = ( Frame_Count & 0xff );
                Frame_Count ++ ;
                for (int i = 0; i < command.length; i++) {
                    // OutputStream.write(int) sends only the low 8 bits, so each value is assumed
                    // to be in 0..255.
                    mOutputStream.write(command[i]);
                    strHEX.append( " " + Integer.toHexString(command[i]));
                }
                debug.e(TAG, "command send = " + strHEX.toString());
                while (true) {
                    if (mConst_Uart_Attib.Search_Protocol_Frame(( mConst_Uart_Attib.Current_Open_Count & 0xff ) , command[BoardCmd.FRAME_OFFSET_CMD_FIELD]) > 0) {
                        data = mConst_Uart_Attib.Get_Protocol_Frame_Data_Field();
                        debug.d(TAG, "command  =  get frame " + data.length );
                        mConst_Uart_Attib.Clear_Buffer();
                        break;
                    }

                    // TimeIsOver(5) becomes true once more than 5 whole seconds have passed, so
                    // the wait lasts roughly 5 to 6 seconds.
                    if (TimeIsOver(TIME1_OVER_SECOND)) {
                        debug.e(TAG, "798 over time ");
                        mConst_Uart_Attib.debug_class();
                        break;
                    }

                    sleep(50);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return data;
        }
    }

    /**
     * Being synchronized, this method blocks every framed send for up to about 15 seconds while it
     * waits for a swipe. Unlike the send routines, it leaves the receive buffer uncleared after a
     * match.
     */
    private synchronized int[] MSR_RecCmdData(int count) {
        int[] temp2 = new int[0];
        Time_Check_Start();
        while (true) {
            int res = mConst_Uart_Attib.Search_Protocol_Frame(count, 0x52);
            if (res > 0) {
                temp2 = mConst_Uart_Attib.Get_Protocol_Frame_Data_Field();
                if (temp2.length < 1) {
                    debug.d(TAG, "msr proc err ");
                }
                break;
            }
            if (TimeIsOver(15)) {
                debug.e(TAG, "command  = TimeIsOver(30");
                break;
            }
            sleep(31);
        }
        return temp2;
    }

    private int[] sendCmdOnly(int... command) {
        // Always returns this placeholder, since nothing is read back.
        int[] data = {0, 0, 0,};
        try {

            for (int i = 0; i < command.length; i++) {
                mOutputStream.write(command[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    void Time_Check_Start()
    {
        this.time.setToNow();
        TimeSecond = this.time.second;
    }
    boolean TimeIsOver(int second)
    {
        this.time.setToNow();
        int temp = this.time.second;
        // Elapsed time comes from the seconds field alone, wrapping at 60: starting at second 58
        // and reading second 3 gives 63 - 58 = 5. Waits of a minute or more cannot be measured.
        if (temp < TimeSecond)
            temp += 60;

        // The check is strictly greater than, so exactly `second` seconds still counts as in time.
        if ((temp - TimeSecond) > second)
            return true;
        else
            return false;
    }
    void Time_Check_Start2()
    {
        this.time.setToNow();
        TimeSecond2 = this.time.second;
    }
    boolean TimeIsOver2(int second)
    {
        this.time.setToNow();
        int temp = this.time.second;
        // Same minute-wrap rule as TimeIsOver, measured from TimeSecond2.
        if (temp < TimeSecond2)
            temp += 60;

        if ((temp - TimeSecond2) > second)
            return true;
        else
            return false;
    }

    private void sleep(int ms) {
        try {
            // An interruption is only printed, and the sleep ends early.
            Thread.sleep(ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String SecureGet_SN()
    {
        String sn_value = Build.SERIAL;
        // An empty or "unknown" platform serial is replaced by a fixed fallback string, so callers
        // always get a non-empty value here.
        if (sn_value.isEmpty() || sn_value.equalsIgnoreCase("unknown")) {
            sn_value = "hdx5567891234560";
            debug.e("tesqt","SecureGet_SN isEmpty()");
        }
        return sn_value;
    }

    public byte[] key_decrypt_des3(int key_dex  ,int mode , byte[]  iv , byte[]  data_in)
    {
        int cmd;
        int[] frame;
        byte[] res ;
        cmd = 0x59;
        // Mode 0 uses command 0x60 and needs an 8-byte IV, while any other mode uses 0x59 with no
        // IV. A missing or wrong-sized IV returns an empty array without sending anything.
        if (mode == 0)
        {
            cmd = 0x60;
            if (iv == null)
            {
                return new byte[0];
            }
            if ((iv.length == 0) || (iv.length != 8))
            {
                return new byte[0];
            }
            // Payload is direction (1 here, 0 for encrypt), data length, key index, data, then IV.
            // For 16 data bytes, that is 3 + 16 + 8 = 27 values.
            frame = new int[(data_in.length + 3) + iv.length];
            frame[0] = 1;//表示密码方式
            // The length goes out as a single byte, so data above 255 bytes reports only its low 8
            // bits.
            frame[1] = data_in.length;//data Len
            frame[2] = key_dex;//key_dex
            System.arraycopy(byteArray2intArray(data_in), 0, frame, 3 , data_in.length );
            System.arraycopy(byteArray2intArray(iv), 0, frame, 3 +data_in.length, iv.length);
            frame = Package_Send_Data(frame,cmd);
            frame =  sendCmd_RecDataFild_With_Count( frame );
            // Reply values are narrowed to bytes. A timeout therefore yields three zero bytes
            // rather than an empty result.
            res = intArray2byteArray(frame);
            return res;
        }
        else
        {
            frame = new int[(data_in.length + 3) ];
            frame[0] = 1;//表示密码方式
            frame[1] = data_in.length;//data Len
            frame[2] = key_dex;//key_dex
            System.arraycopy(byteArray2intArray(data_in), 0, frame, 3, data_in.length );
            frame = Package_Send_Data(frame,cmd);
            frame =  sendCmd_RecDataFild_With_Count( frame );
            res = intArray2byteArray(frame);
            return res;
        }

    }

    /**
     * Mirrors key_decrypt_des3, with the same mode, IV and command rules, except that the first
     * payload value is 0 rather than 1.
     */
    public byte[] key_encrypt_des3( int key_dex  ,int mode ,byte[]  iv , byte[]  data_in)
    {
        int cmd;
        int[] frame;
        byte[] res ;
        cmd = 0x59;//表示加密命令
        if (mode == 0)//表示CBC 加密
        {
            cmd = 0x60;

            if (iv == null)
            {
                return new byte[0];
            }
            if ((iv.length == 0) || (iv.length != 8))
            {
                return new byte[0];
            }
            frame = new int[(data_in.length + 3) + iv.length];
            frame[0] = 0;//表示密码方式
            frame[1] = data_in.length;//data Len
            frame[2] = key_dex;//key_dex
            System.arraycopy(byteArray2intArray(data_in), 0, frame, 3, data_in.length );
            System.arraycopy(byteArray2intArray(iv), 0, frame, 3 +data_in.length, iv.length);
            frame = Package_Send_Data(frame,cmd);
            frame =  sendCmd_RecDataFild_With_Count( frame );
            res = intArray2byteArray(frame);
            return res;
        }
        else
        {
            frame = new int[(data_in.length + 3)];
            frame[0] = 0;//表示密码方式
            frame[1] = data_in.length;//data Len
            frame[2] = key_dex;//key_dex
            System.arraycopy(byteArray2intArray(data_in), 0, frame, 3, data_in.length );
            frame = Package_Send_Data(frame,cmd);
            frame =  sendCmd_RecDataFild_With_Count( frame );
            res = intArray2byteArray(frame);
            return res;
        }

    }
    /**
     * Wraps a payload in the standard frame, leaving the count field at the template value for the
     * send routine to stamp. A 27-value payload gives length bytes 0x1b and 0x00 and a 37-value
     * frame. A 300-value payload gives 0x2c and 0x01.
     */
    public int[] Package_Send_Data(int[] sendBuffer, int cmd) {

        final int[] frameTemplate = {0x68, 0x68, 0x68, 0x00, 0x05, 0x00, 0x68, 0x55, 0x00, 0x84, 0x00, 0x00, 0x08, 0xb5, 0x16, };
        int[] buffer = new int[frameTemplate.length + sendBuffer.length - 5];
        System.arraycopy(frameTemplate, 0, buffer, 0, BoardCmd.FRAME_OFFSET_DATA_FIELD);
        System.arraycopy(sendBuffer, 0, buffer, BoardCmd.FRAME_OFFSET_DATA_FIELD, sendBuffer.length);
        buffer[BoardCmd.FRAME_OFFSET_LEN_FIELD] = sendBuffer.length & 0xff;
        buffer[BoardCmd.FRAME_OFFSET_LEN_FIELD + 1] = (sendBuffer.length >> 8) & 0xff;
        buffer[BoardCmd.FRAME_OFFSET_CMD_FIELD] = cmd & 0xff;
        buffer[buffer.length - 1] = 0x16;
        buffer[buffer.length - 2] = 0xb5;
        return buffer;
    }

    /**
     * Maps signed bytes to 0..255 through Trim, so (byte)0xff becomes 255.
     */
    public int[] byteArray2intArray(byte... command)
    {
        int[] res = new int[command.length];
        for (int i = 0; i < command.length; i++){

            res[i] = Trim(command[i]);

        }
        return res;
    }
    public byte[] intArray2byteArray(int... command)
    {

        byte[] res = new byte[command.length];

        for (int i = 0; i < command.length; i++) {
            // Keeps only the low 8 bits: 0x1ff becomes (byte)0xff, which is -1.
            res[i] = (byte) (command[i] & 0x000000FF);
        }

        return res;
    }
    /**
     * Returns the unsigned value of a signed byte, the same as data & 0xff.
     */
    int Trim(byte data )
    {
        int temp = data ;
        if( data < 0 )
        {
            // For -1, 0x7f & -1 gives 0x7f, and OR-ing in 0x80 gives 0xff (255). For -128, the
            // result is 0x80 (128).
            temp = ( 0x7f & temp );
            temp = (0x80 | temp);
        }
        return temp ;
    }


}
