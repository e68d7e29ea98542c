package com.bravenex.quartz.academy;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int barra_caminho=0x7f020000;
        public static final int barra_meta=0x7f020001;
        public static final int fogo_aceso=0x7f020002;
        public static final int fogo_apagado=0x7f020003;
        public static final int notif=0x7f020004;
        public static final int widget_fundo=0x7f020005;
    }
    public static final class id {
        public static final int wBarraCaminho=0x7f080005;
        public static final int wBarraMeta=0x7f080007;
        public static final int wFogo=0x7f080001;
        public static final int wMeta=0x7f080006;
        public static final int wPct=0x7f080004;
        public static final int wProx=0x7f080008;
        public static final int wRaiz=0x7f080000;
        public static final int wSeq=0x7f080002;
        public static final int wSeqTxt=0x7f080003;
    }
    public static final class layout {
        public static final int widget_ofensiva=0x7f040000;
        public static final int widget_progresso=0x7f040001;
    }
    public static final class mipmap {
        public static final int icon=0x7f030000;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
    }
    public static final class style {
        public static final int AppTheme = 0x7f070000;
    }
    public static final class xml {
        public static final int widget_ofensiva=0x7f050000;
        public static final int widget_progresso=0x7f050001;
    }
}
