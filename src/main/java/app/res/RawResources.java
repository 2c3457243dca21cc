package app.res;

import com.dy.capture.google.R;

public final class RawResources {
}
