/*
 * Shows one image at a time from the static path list, starting at the intent's index, and decodes
 * the current path again after every move.
 */
package app.teldato.dvrcube;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows the image of filePath at the "file_pos" extra. Backward and forward wrap round the list,
 * back closes the screen.
 */
public class ImageViewer extends Activity {
    /**
     * Filled by the caller before launch. It must hold at least one path, because show() reads
     * filePath.get(position) immediately.
     */
    static ArrayList<String> filePath = new ArrayList<String>();
    int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        position = getIntent().getIntExtra("file_pos", 0);
        show();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.backward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding the size before subtracting keeps the index non-negative; with 3 paths, 0
                // becomes (0+3-1)%3 = 2.
                position = (position + filePath.size() - 1) % filePath.size();
                show();
            }
        });
        findViewById(R.id.forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position = (position + 1) % filePath.size();
                show();
            }
        });
    }

    /**
     * decodeFile gives null for a file that is not an image, which clears the view.
     */
    private void show() {
        ((ImageView) findViewById(R.id.image)).setImageBitmap(BitmapFactory.decodeFile(filePath.get(position)));
    }
}
