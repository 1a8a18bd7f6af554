package widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrotro.mailtask.core.Smtp;

/**
 * Rows of SMTP servers: the name over the host. The row layout shows checked rows as activated.
 */
public class SmtpAdapter extends ArrayAdapter<Smtp> {
    public SmtpAdapter(Context context) {
        // ArrayAdapter puts each Smtp's toString in text1, and getView adds the host to text2.
        super(context, android.R.layout.simple_list_item_activated_2, android.R.id.text1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).getHost());
        return row;
    }
}
