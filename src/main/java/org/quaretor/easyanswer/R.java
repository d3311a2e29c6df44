package org.quaretor.easyanswer;

public final class R {
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class drawable {
        public static final int answer=0x7f020000;
        public static final int answer_pressed=0x7f020001;
        public static final int ignore=0x7f020002;
        public static final int ignore_pressed=0x7f020003;
        public static final int z=0x7f020004;
    }
    public static final class attr {
    }
    public static final class array {
        public static final int delay_values=0x7f050001;
        public static final int delays=0x7f050000;
        public static final int nums=0x7f050002;
    }
}
