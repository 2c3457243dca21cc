package jalnetec;

import java.io.File;

import app.option.h_2;
import app.option.i_2;

import o4.u_2;

public class FileDecoder implements i_2<File, File> {
    @Override
    public boolean a(File source, h_2 options) {
        return true;
    }

    @Override
    public u_2<File> b(File source, int width, int height, h_2 options) {
        return new FileResource(source);
    }
}
