/*
 * Reassembles bytes received from a serial link into framed packets. Add_Data stores each byte as
 * an unsigned value in a shared Vector. Search_Protocol_Frame looks for a frame whose two 0x68
 * markers, count byte and command byte match the caller's and whose last byte is 0x16, then
 * records where it is. Get_Protocol_Frame_Data_Field cuts that frame out and returns its data
 * field, so it must follow a search that returned 1.
 */
package com.calvonor.const_attib;

import java.util.Vector;

public class Const_Uart_Attib {

	final int MIN_FRAME_PROCO_SIZE = 0x9+2;

	final int MAX_BUFFER_SIZE = 300;

	final int FRAME_OFFSET_DATA_FIELD = 0x8;
	public final int FRAME_OFFSET_CMD_FIELD = 0x7;
	public final int FRAME_OFFSET_LEN_FIELD = 0x4;
	final int FRAME_OFFSET_COUNT_FIELD = 0x03;

	int FrameOffset=0;
	int FrameLen = 0;
	public int Current_Open_Count=0;
	
	boolean isBusyFlag=false;
	
	public boolean isBusy(){
		
		return isBusyFlag;
	}
	
	public void setBusy(boolean flag){
		
		this.isBusyFlag = flag;
	}
	
	Vector<Integer> charBuffer = new Vector<Integer>();

	
	
	/*
	 * 将byte载剪为int值, 如果大于127，从128开始算
	 */
	int Trim(byte data){
		
		int temp = data;
		
		if (temp<0){
			
			// Turns a negative byte into its unsigned value: byte 0xFF is -1, masking with 0x7F
			// gives 0x7F and setting bit 7 gives 255, so results run 0 to 255.
			temp = temp & 0x7F;
			temp = temp | 0x80;
		}
	
		return temp;
	}	
	public void Clear_Buffer() {
	}
	
	public void Clear_Buffer_Real(){
		
		charBuffer = new Vector<Integer>();
	}

	public void Add_Data(byte data) {
		
		int temp = 0;
	
		temp = Trim(data);
		
		charBuffer.add(temp);
	}

	public int[] Get_Protocol_Frame_Data_Field() {

		int[] Uart_Buffer = GetFrameFromBuffer(FrameOffset, FrameLen);				
		// Taking the frame out of the buffer keeps a later search from finding it again; the
		// length is then read from the copy.
		rmNoUsedBufferData(FrameOffset, FrameLen);

		// The length is stored low byte first, at frame offsets 4 and 5.
		int Len = (Uart_Buffer[FRAME_OFFSET_LEN_FIELD + 1] << 8) | Uart_Buffer[FRAME_OFFSET_LEN_FIELD];

		int[] data = new int[Len];
		
		System.arraycopy(Uart_Buffer, FRAME_OFFSET_DATA_FIELD, data, 0, Len);
		
		return data;	// Get Data
	}
	
	public void debug_class() {
		
	}

	/**
	 * 
	 * @param func_count  函数计数
	 * @param func_cmd    命令字符
	 * @return
	 */
	public int Search_Protocol_Frame(int func_count, int func_cmd) {
		
		int bufferSize = charBuffer.size();
		if (bufferSize < MIN_FRAME_PROCO_SIZE) {
			return 0;
		}
		bufferSize = bufferSize - MIN_FRAME_PROCO_SIZE +1;
		for (int offset = 0; offset <= bufferSize; offset++) {
			// 检测出帧
			int H1;
			int H2;
			int count;
			int cmd;
			try{
				H1 = charBuffer.elementAt(offset);
				H2 = charBuffer.elementAt(offset+6);
				count = charBuffer.elementAt(offset + FRAME_OFFSET_COUNT_FIELD);
				cmd = charBuffer.elementAt(offset + FRAME_OFFSET_CMD_FIELD);
			}catch (Exception e) {
				// Any index past the buffer's end stops the whole search with 0.
				return 0;
			}
				
			if (H1 == 0x68 && H2 == 0x68 && count == func_count && cmd == func_cmd) {
				
				int L1 = charBuffer.elementAt(offset+ FRAME_OFFSET_LEN_FIELD);
				int L2 = charBuffer.elementAt(offset+ FRAME_OFFSET_LEN_FIELD + 1);
				
				// Example: L1 = 0x05 and L2 = 0x00 give 5 data bytes, so frame_len becomes 15 and
				// the 0x16 end byte sits at offset + 14.
				int frame_len = (L2 << 8) | L1;
				
				// 数据域之外的固定字节数
				frame_len += 10;
				// A frame that has not fully arrived is skipped, so a later call, after more bytes
				// are added, can still match it.
				if ((offset + frame_len) <= charBuffer.size()) {
					
					if (Check_Frame_Format(offset, frame_len)== true){
						
						this.FrameOffset = offset ;
						this.FrameLen = frame_len;
						
						return 1;
					}
				}
			}
		}

		return 0;
	}

	void rmNoUsedBufferData(int offset, int data_len){
		
		for (int i = 0; i < data_len; i++) {
			// Each removal shifts the later elements down, so removing at the same index data_len
			// times deletes the whole frame.
			charBuffer.remove(offset);
		}
	}
	
	int[] GetFrameFromBuffer(int offset, int data_len){
		
		int[] data = new int[data_len];
		
		for (int i = 0; i < data.length; i++) {
			data[i] = charBuffer.elementAt(offset+i);
		}
		
		return data;
	}
	
	/**
	 * @param offset  缓冲区偏移量
	 * @param frame_len
	 * @return
	 */
	boolean Check_Frame_Format(int offset, int frame_len){
		
		try {
			int head = charBuffer.elementAt(offset);
			int head2 = charBuffer.elementAt(offset+6);
			int tail = charBuffer.elementAt(offset + frame_len - 1);
			
			if ((0x68 == head) && (0x68 == head2) && (0x16 == tail)) {
				
				return true;
			} else {
				
				return false;
			}	
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return false;
	}
}
