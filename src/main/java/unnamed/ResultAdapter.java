/*
 * Binds ResultItem entries to result_item rows for ResultActivity, whose handleItemClick and
 * openPlayer receive each row's taps.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.misadex.descargar.musica.gratis.R;
import com.misadex.descargar.musica.gratis.ResultActivity;

import java.util.ArrayList;

/**
 * Shows each result's title and uploader. Tapping a row hands it to handleItemClick; the row's
 * play control opens it in the player.
 */
public class ResultAdapter extends ArrayAdapter<ResultItem> {

    private final ResultActivity activity;

    public ResultAdapter(ResultActivity activity, ArrayList<ResultItem> items) {
        super(activity, R.layout.result_item, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one and inflates a new one only otherwise;
        // passing parent with false gives correct layout params without attaching the row.
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.result_item, parent, false);
        final ResultItem item = getItem(position);
        ((TextView) row.findViewById(R.id.itemTitle)).setText(item.title);
        ((TextView) row.findViewById(R.id.itemUploader)).setText(item.uploaderName);
        // Listeners are set again on every bind, because a recycled row would otherwise still act
        // on the item it showed before.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.handleItemClick(item.url, item.title);
            }
        });
        row.findViewById(R.id.itemPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the item's URL and title as they are, with null as the third argument.
                activity.openPlayer(item.url, item.title, null);
            }
        });
        return row;
    }
}
