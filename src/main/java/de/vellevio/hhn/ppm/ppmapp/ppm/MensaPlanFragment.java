/*
 * Loads a canteen meal plan from a web page on a background thread and shows it as a two-line
 * list, one row per carousel item. parseWebsite reads it with Jsoup and builds MensaPlanInfo rows
 * (a heading plus plan text), then moves to the UI thread to wrap each row in a map with keys
 * "date" and "content" for a SimpleAdapter. Tapping a row runs onItemClick, which reads the
 * "content" entry back from that same map and shows a toast explaining each known dish name it
 * contains. The hosting activity must implement OnFragmentInteractionListener, or attaching fails.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.vellevio.hhn.ppm.ppmapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MensaPlanFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private ListView listView;

    public MensaPlanFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the values in the arguments bundle rather than in fields, so they come back when the
     * framework recreates the fragment; onCreate copies them into mParam1 and mParam2.
     */
    public static MensaPlanFragment newInstance(String param1, String param2) {
        MensaPlanFragment fragment = new MensaPlanFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor instead of
        // newInstance; both fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mensa_plan, container, false);
        // listView must be assigned before parseWebsite starts, because the background result
        // later sets its adapter on this field.
        listView = view.findViewById(R.id.listView);
        parseWebsite();
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The table is rebuilt on every tap; keys are matched as case-sensitive substrings, so the
        // misspelled "Gnocci" and the two Rösti keys catch other spellings of the same dish.
        Map<String,String> dictionary = new HashMap<String,String>();
        dictionary.put("Mie-Nudeln", "Mie-Nudeln (chinesisch 麵 / 面, Pinyin miàn, Jyutping min4, Minan mie) sind südostasiatische Weizen-Nudeln, die in Europa in großer Vielfalt erhältlich sind.");
        dictionary.put("Bifteki", "Griechisches Hackbeefsteak ist ein in der Zubereitung der Frikadelle, im Aussehen dem Steak ähnliches Fleischgericht.");
        dictionary.put("Gnocchi", "Gnocchi (ital. für Nocken) sind eiförmige oder spätzleähnlich geformte Teigmassen der süddeutschen und Alpenküche. Die kleinen Klöße oder Schnitten werden hergestellt aus einem Teig aus Mehl, Grieß (Weizen oder Mais), gekochten Kartoffeln, Kastanienmehl oder anderen Zutaten wie Kürbis, Spinat und Ricotta, der meist mit Ei gebunden wird.");
        dictionary.put("Gnocci", "Gnocchi (ital. für Nocken) sind eiförmige oder spätzleähnlich geformte Teigmassen der süddeutschen und Alpenküche. Die kleinen Klöße oder Schnitten werden hergestellt aus einem Teig aus Mehl, Grieß (Weizen oder Mais), gekochten Kartoffeln, Kastanienmehl oder anderen Zutaten wie Kürbis, Spinat und Ricotta, der meist mit Ei gebunden wird.");
        dictionary.put("Schaschlik", "Schaschlik (russisch Шашлык, von tatarisch Šašlyk bzw. Šašlik), seltener Schaschlyk, ist eine Bezeichnung für einen gegrillten oder gebratenen, meist marinierten Fleischspieß.");
        dictionary.put("Gyros", "Das Gyros (griechisch γύρος, jíros bzw. [ˈʝirɔs], Kreisel, Runde, hier gedrehter Grillspieß) bezeichnet eine griechische Zubereitungsart für Fleisch.");
        dictionary.put("Ratatouille", "Eine Ratatouille ist ein geschmortes Gemüsegericht bzw. Gemüseeintopf der provenzalischen Küche aus Nizza und kann kalt oder warm gegessen werden.");
        dictionary.put("Maultasche", "Maultaschen sind eine Spezialität der schwäbischen Küche; es sind Taschen aus Nudelteig mit einer Grundfüllung aus Brät, Zwiebeln und eingeweichten Brötchen bzw. auch rein vegetarischer Füllung mit Käse und Spinat.");
        dictionary.put("Schupfnudel", "Schupfnudeln (Fingernudeln) sind ein Gericht aus der süddeutschen/österreichischen Küche, die es in regional verschiedenen Rezepten und Variationen aus Roggen- und Weizenmehl, Ei sowie Kartoffelteig gibt.");
        dictionary.put("Flädle", "In Schwaben werden Eierkuchen (Flädle: „kleiner Fladen“) auch in schmale Streifen geschnitten als Einlage für die Flädlesuppe verwendet.");
        dictionary.put("Köttbullar", "Köttbullar sind traditionelle schwedische Fleischbällchen, die gebraten mit Preiselbeerkompott oder -marmelade, Sahnesauce und Salzkartoffeln oder Kartoffelpüree serviert werden.");
        dictionary.put("Brückenpfeilerkartoffel", "Brückenpfeilerkartoffeln werden in 3 cm dicke und ca. 5 cm lange Stücke geschnitten und fritiert.");
        dictionary.put("Rösti", "Die Rösti ist ein flacher, in heisser Butter oder Fett in der Pfanne ausgebackener Fladen aus geriebenen Pellkartoffeln.");
        dictionary.put("Kartoffelrösti", "Die Rösti ist ein flacher, in heisser Butter oder Fett in der Pfanne ausgebackener Fladen aus geriebenen Pellkartoffeln.");
        dictionary.put("Pulled Pork", "Pulled Pork ist ein Gericht des klassischen Barbecues nach nordamerikanischem Vorbild. Es ist ein typischer Vertreter des sogenannten Low-&-Slow-Garens, also ein bei niedriger Temperatur langsam gegartes Fleisch.");
        dictionary.put("Piccata", "Piccata ist ein Begriff aus der italienischen Küche und bezeichnet eine geschnittene, kleine Scheibe Fleisch, die in der weiteren Zubereitung zumeist paniert und gebraten wird.");
        dictionary.put("Berner Rolle", "Berner Rolle - Fleisch in Fleisch gewickelt und gegrillt/gebraten.");


        try {
            // The row item is the two-key map built in parseWebsite. If the cast fails or
            // "content" is missing, the catch below prints the message and no toast appears.
            Map<String, String> map = (Map<String,String>)parent.getItemAtPosition(position);
            String content = map.get("content");
            String message = "";

            // HashMap order decides the order of the texts. For example, "Gyros mit Rösti" matches
            // "Gyros" and "Rösti", giving two descriptions joined by one newline; "Kartoffelrösti"
            // does not match "Rösti", because the case differs.
            for (String key : dictionary.keySet()) {
                if (content.contains(key)) {
                    if (message.length() > 0) {
                        message += "\n";
                    }
                    message += dictionary.get(key);
                }
            }

            // A row that names no known dish shows nothing.
            if (message.length() > 0) {
                Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast: a host activity without the listener interface throws here, so mListener is
        // never null while the fragment is attached.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onButtonPressed does nothing once the fragment has left its activity.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private void parseWebsite() {
        // Taken while attached: the thread may end after the user has left this screen.
        final Activity activity = requireActivity();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<MensaPlanInfo> results = new ArrayList<>();
                try {
                    // A blocking network read, which is why it runs on this thread. Any
                    // IOException skips all parsing and leaves one "Fehler" row holding the
                    // exception message.
                    Document doc = Jsoup.connect("https://www.stw.uni-heidelberg.de/node/136").get();
                    doc.title();
                    Elements parentElements = doc.select("div#node-136");
                    // Every element matching div#node-136 is searched; a page without one produces
                    // an empty list, not an error.
                    for (Element parentElement : parentElements) {
                        Elements carouselElements = parentElement.select("div.mensa-carousel");
                        // Only the first div.mensa-carousel is read; a node without one adds no
                        // rows.
                        Element carousel = carouselElements.first();
                        if (carousel == null) continue;
                        Elements carouselItems = carousel.select("div.item");
                        for (Element carouselItem : carouselItems) {
                            Elements carouselTitle = carouselItem.select("h4");
                            String plan = "";
                            Elements carouselTable = carouselItem.select(".mash-info-table");
                            // An item without an info table becomes a row with the closed-canteen
                            // text from resources; its h4 heading is still used as the row title.
                            if (carouselTable.size() == 0) plan = activity.getString(R.string.mensa_closed);
                            else {
                                Elements carouselTableData = carouselTable.first().select("td");
                                int index = 0;
                                // Only the first cell of every five-column row is shown
                                for (Element tableData : carouselTableData) {
                                    // With ten cells (two rows of five), indexes 0 and 5 pass, so
                                    // the plan gets two lines, each ending in a newline.
                                    if (index % 5 == 0) {
                                        plan += tableData.text() + "\n";
                                    }
                                    index++;
                                }
                            }

                            results.add(new MensaPlanInfo(carouselTitle.text(), plan));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    results.add(new MensaPlanInfo("Fehler", e.getMessage()));
                }

                // Run in main thread:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter and ListView may only be touched on the UI thread.
                        List<Map<String, String>> data = new ArrayList<>();
                        // The keys "date" and "content" must match both the adapter's from array
                        // and the key that onItemClick reads.
                        for (MensaPlanInfo result : results) {
                            Map<String, String> map = new HashMap<>(2);
                            map.put("date", result.date);
                            map.put("content", result.information);
                            data.add(map);
                        }

                        // simple_list_item_2 shows the heading in text1 and the plan text in
                        // text2.
                        SimpleAdapter adapter = new SimpleAdapter(activity, data, android.R.layout.simple_list_item_2, new String[] {"date", "content"}, new int[] {android.R.id.text1, android.R.id.text2});

                        listView.setAdapter(adapter);
                    }
                });
            }
        }).start();
    }
}
