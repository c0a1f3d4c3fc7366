/*
 * Feeds a list view with one row per track: the row number is the position plus one, the title
 * comes from the track, and the row at selectedIndex gets the selected state and the selected
 * colour. The track list is held rather than copied. setSelectedIndex only stores the index and
 * does not refresh rows, so callers must ask the list to redraw.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvotix.atomic.R;

import java.util.List;

import music.MusicTrack;

/**
 * Rows of the track list: number and title, the selected track marked.
 */
public class MusicListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<MusicTrack> tracks;
    /**
     * -1 matches no position, so no row is marked until setSelectedIndex is called.
     */
    private int selectedIndex = -1;

    public MusicListAdapter(Context context, List<MusicTrack> tracks) {
        this.inflater = LayoutInflater.from(context);
        this.tracks = tracks;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Object getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.music_list_item, parent, false);
        }
        MusicTrack track = tracks.get(position);
        TextView number = convertView.findViewById(R.id.music_item_number);
        TextView title = convertView.findViewById(R.id.music_item_title);
        // Positions count from 0 and the shown numbers from 1, so position 0 reads "1".
        number.setText(String.valueOf(position + 1));
        title.setText(track.getTitle());
        // Both the state and the background are set on every call, because a recycled row keeps
        // whatever an earlier position left on it.
        convertView.setSelected(position == selectedIndex);
        convertView.setBackgroundResource(position == selectedIndex ? R.color.sources_selected : R.color.sources_unselected);
        return convertView;
    }
}
