package android_serialport_api.cardDemo;

public final class R {

    /**
     * id
     */
    public static final class id {

        public static final int widget65 = 0x7f080000;

        public static final int text1 = 0x7f08000b;

        public static final int evCmdResult = 0x7f080001;

        public static final int tvCmdResult = 0x7f080002;

        public static final int cbTamper1 = 0x7f080003;

        public static final int cbTamper2 = 0x7f080004;

        public static final int cbTamper3 = 0x7f080005;

        public static final int widget105 = 0x7f080006;

        public static final int btnMsrTest = 0x7f080008;

        public static final int btnTamperTest = 0x7f080009;

        public static final int btnSimTest = 0x7f08000a;

        public static final int LinearLayoutOutgoing = 0x7f08000c;

        public static final int TextViewOutgoing = 0x7f08000d;

        public static final int TextViewOutgoingValue = 0x7f08000e;

        public static final int LinearLayoutReceived = 0x7f08000f;

        public static final int TextViewIncoming = 0x7f080010;

        public static final int TextViewIncomingValue = 0x7f080011;

        public static final int linearLayoutLost = 0x7f080012;

        public static final int textViewLost = 0x7f080013;

        public static final int textViewLostValue = 0x7f080014;

        public static final int linearLayoutCorrupted = 0x7f080015;

        public static final int textViewCorrupted = 0x7f080016;

        public static final int textViewCorruptedValue = 0x7f080017;

        public static final int btnCardTest = 0x7f080007;

    }

    public static final class layout {
        public static final int console = 0x7f030000;

        public static final int loopback = 0x7f030002;

        public static final int file_row = 0x7f030001;
    }

    public static final class drawable {
        public static final int icon = 0x7f020000;

        public static final int icondd = 0x7f020001;

        public static final int qq2 = 0x7f020002;

        public static final int test = 0x7f020003;
    }

    public static final class string {
        public static final int appName = 0x7f07000b;

        public static final int CharDemo = 0x7f070000;
        public static final int CodeDemo = 0x7f070001;
        public static final int GetVersion = 0x7f070003;
        public static final int ImageDemo = 0x7f070004;

        public static final int UpdateVersion = 0x7f07000a;

        public static final int quit = 0x7f070011;

        public static final int Determine = 0x7f070002;
        public static final int cancel = 0x7f07000c;

        public static final int getV = 0x7f07000e;

        public static final int currentFWV = 0x7f07000d;

        public static final int previousFWV = 0x7f070010;

        public static final int selectFW = 0x7f070012;

        public static final int updateFWFinish = 0x7f070013;
        public static final int UpdateFWWarn = 0x7f070009;

        public static final int TransactionType1 = 0x7f070005;
        public static final int TransactionType2 = 0x7f070006;
        public static final int TransactionType3 = 0x7f070007;
        public static final int TransactionType4 = 0x7f070008;

        public static final int itpw = 0x7f07000f;
    }

    public static final class raw {

        public static final int hdx = 0x7f050001;

        public static final int hdx922 = 0x7f050002;

        public static final int hdx923 = 0x7f050003;

        public static final int hdx925 = 0x7f050004;

        public static final int ddd = 0x7f050000;
    }

    public static final class xml {

        public static final int serial_port_preferences = 0x7f040000;

    }

    public static final class attr {
    }

    public static final class array {
        public static final int baudrates_name = 0x7f060000;

        public static final int baudrates_value = 0x7f060001;
    }

}
