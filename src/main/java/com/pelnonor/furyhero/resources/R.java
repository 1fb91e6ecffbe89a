package com.pelnonor.furyhero.resources;

/**
 * Resource identifiers.
 */
@SuppressWarnings("unused")
public final class R
{
    private R()
    {

    }

    public static final class mipmap
    {
        public static final int ic_launcher = 0x7f0d0002;
        public static final int ic_launcher_background = 0x7f0d0003;
        public static final int ic_launcher_foreground = 0x7f0d0004;
        public static final int ic_launcher_round = 0x7f0d0005;

        private mipmap()
        {

        }
    }

    public static final class color
    {
        public static final int app_icon_background = 0x7f05001a;

        private color()
        {

        }
    }
}
