package no.ob.common.edit;

public final class R {
    public static final class array {
        public static final int typeface=0x7f060000;
        public static final int caption=0x7f060001;
        public static final int textcolor=0x7f060002;
    }
    public static final class color {
        public static final int textColor=0x7f040000;
    }
    public static final class drawable {
        public static final int alpha=0x7f020001;
        public static final int alpha48=0x7f020002;
        public static final int arrowright48=0x7f020003;
        public static final int bold=0x7f02000b;
        public static final int chain=0x7f020013;
        public static final int checkdrawer=0x7f020014;
        public static final int chkdrwoff=0x7f020015;
        public static final int chkdrwon=0x7f020016;
        public static final int cloud=0x7f020017;
        public static final int delete=0x7f020018;
        public static final int doc=0x7f02001a;
        public static final int download=0x7f02001b;
        public static final int edit=0x7f02001c;
        public static final int eye=0x7f02001e;
        public static final int folder=0x7f02001f;
        public static final int help=0x7f020023;
        public static final int image=0x7f020026;
        public static final int information=0x7f020027;
        public static final int italics=0x7f020028;
        public static final int ok=0x7f020031;
        public static final int option=0x7f020033;
        public static final int printer3=0x7f020036;
        public static final int quit=0x7f020038;
        public static final int redo=0x7f020039;
        public static final int revert=0x7f02003c;
        public static final int rotate=0x7f02003d;
        public static final int search=0x7f020040;
        public static final int share=0x7f020043;
        public static final int underline=0x7f020048;
        public static final int undo=0x7f020049;
    }
    public static final class id {
        public static final int alpha=0x7f0a00a3;
        public static final int cancel=0x7f0a000e;
        public static final int caption=0x7f0a000f;
        public static final int view=0x7f0a0051;
        public static final int edit=0x7f0a002f;
        public static final int help=0x7f0a0050;
        public static final int statement=0x7f0a002d;
        public static final int dbitem=0x7f0a002e;
        public static final int image=0x7f0a0023;
        public static final int text=0x7f0a0048;
        public static final int row=0x7f0a0047;
        public static final int filename=0x7f0a0062;
        public static final int dir=0x7f0a0063;
        public static final int spinner=0x7f0a006c;
        public static final int list=0x7f0a001d;
        public static final int print=0x7f0a0092;
        public static final int findstr=0x7f0a0049;
        public static final int replacestr=0x7f0a004a;
        public static final int whole=0x7f0a004c;
        public static final int nocase=0x7f0a004b;
        public static final int find=0x7f0a004d;
        public static final int replace=0x7f0a004e;
        public static final int replaceall=0x7f0a004f;
        public static final int bold=0x7f0a0011;
        public static final int italic=0x7f0a0012;
        public static final int underline=0x7f0a0013;
        public static final int ok=0x7f0a0014;
        public static final int color=0x7f0a0010;
    }
    public static final class layout {
        public static final int alphadlg=0x7f030002;
        public static final int dbmain=0x7f03000d;
        public static final int dbrow=0x7f03000e;
        public static final int editdlg=0x7f030011;
        public static final int filedir=0x7f030016;
        public static final int filerow=0x7f030017;
        public static final int findreplacedlg=0x7f030018;
        public static final int help=0x7f030019;
        public static final int linkdlg=0x7f03001c;
        public static final int listrow=0x7f03001e;
        public static final int okdlg=0x7f030025;
        public static final int savedialog=0x7f030029;
        public static final int spinnerdlg=0x7f03002e;
    }
    public static final class menu {
        public static final int style=0x7f090010;
        public static final int helpmenu=0x7f090006;
    }
    public static final class string {
        public static final int OldVersion=0x7f05002d;
        public static final int Paste=0x7f050017;
        public static final int Copy=0x7f050015;
        public static final int Cut=0x7f050014;
        public static final int Redo=0x7f050013;
        public static final int Undo=0x7f050012;
        public static final int SaveAs=0x7f050011;
        public static final int Save=0x7f050010;
        public static final int Open=0x7f05000f;
        public static final int New=0x7f05000e;
        public static final int ReplAll=0x7f05000d;
        public static final int Replace=0x7f05000a;
        public static final int NoCase=0x7f05000b;
        public static final int WholeWords=0x7f05000c;
        public static final int Find=0x7f050008;
        public static final int Insert=0x7f050009;
        public static final int Font=0x7f050007;
        public static final int Header=0x7f050006;
        public static final int File=0x7f050005;
        public static final int Edit=0x7f050004;
        public static final int TextMenu=0x7f050003;
        public static final int PrintChoose=0x7f050002;
        public static final int Print=0x7f050001;
        public static final int Filename=0x7f050000;
        public static final int SetFontColor=0x7f05002c;
        public static final int SetLinkAddress=0x7f05002b;
        public static final int Link=0x7f050018;
        public static final int Header4=0x7f05001c;
        public static final int Header3=0x7f05001b;
        public static final int Header2=0x7f05001a;
        public static final int Header1=0x7f050019;
        public static final int Small=0x7f05001d;
        public static final int Big=0x7f05001e;
        public static final int Bold=0x7f05001f;
        public static final int Italics=0x7f050020;
        public static final int Underline=0x7f050021;
        public static final int SelectAll=0x7f050022;
        public static final int Next=0x7f050023;
        public static final int Picture=0x7f050024;
        public static final int Attach=0x7f050025;
        public static final int PositionMenu=0x7f050026;
        public static final int NothingToRedo=0x7f050028;
        public static final int NothingToUndo=0x7f050027;
        public static final int ClipboardEmpty=0x7f050029;
        public static final int NotImplemented=0x7f05002a;
        public static final int Delete=0x7f050016;
    }
}
