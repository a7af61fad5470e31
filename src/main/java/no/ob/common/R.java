package no.ob.common;

public final class R {
    public static final class color {
        public static final int textColor=0x7f040000;
    }
    public static final class drawable {
        public static final int checkdrawer=0x7f020010;
        public static final int chkdrwoff=0x7f020011;
        public static final int chkdrwon=0x7f020012;
        public static final int cloud=0x7f020013;
        public static final int delete=0x7f020014;
        public static final int doc=0x7f020016;
        public static final int edit=0x7f020018;
        public static final int folder=0x7f02001b;
        public static final int help=0x7f02001f;
        public static final int information=0x7f020023;
        public static final int ok=0x7f02002d;
        public static final int option=0x7f02002f;
        public static final int printer3=0x7f020032;
        public static final int quit=0x7f020034;
        public static final int search=0x7f02003c;
        public static final int share=0x7f02003f;
        public static final int today=0x7f020043;
    }
    public static final class id {
        public static final int cancel=0x7f0a000e;
        public static final int dbitem=0x7f0a002e;
        public static final int dir=0x7f0a0063;
        public static final int edit=0x7f0a002f;
        public static final int filename=0x7f0a0062;
        public static final int help=0x7f0a0050;
        public static final int image=0x7f0a0023;
        public static final int list=0x7f0a001d;
        public static final int ok=0x7f0a0014;
        public static final int print=0x7f0a0092;
        public static final int spinner=0x7f0a006c;
        public static final int statement=0x7f0a002d;
        public static final int text=0x7f0a0048;
    }
    public static final class layout {
        public static final int dbmain=0x7f03000d;
        public static final int dbrow=0x7f03000e;
        public static final int editdlg=0x7f030011;
        public static final int filedir=0x7f030016;
        public static final int filerow=0x7f030017;
        public static final int help=0x7f030019;
        public static final int okdlg=0x7f030025;
        public static final int savedialog=0x7f030029;
        public static final int spinnerdlg=0x7f03002e;
    }
    public static final class menu {
        public static final int helpmenu=0x7f090006;
    }
    public static final class string {
        public static final int Filename=0x7f050000;
        public static final int Print=0x7f050001;
        public static final int PrintChoose=0x7f050002;
    }
}
