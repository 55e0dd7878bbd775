package net.ralnelix.rajaongkir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import app.courier.DomesticRate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DomesticRatesResultTest {

    @Before
    public void setUp() throws Exception {
        TestHost.prepare();
    }

    private ActivityController<DomesticRatesResult> open(String... couriers) {
        Bundle rate = new Bundle();
        rate.putString("origin", "4");
        rate.putString("originType", "city");
        rate.putString("originLabel", "Bandung");
        rate.putString("originalOriginLabel", "Bandung");
        rate.putString("destination", "5");
        rate.putString("destinationType", "subdistrict");
        rate.putString("destinationLabel", "Gubeng");
        rate.putString("originalDestinationLabel", "Gubeng, Surabaya");
        rate.putCharSequenceArray("couriers", couriers);
        rate.putInt("weight", 1500);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DomesticRatesResult.class).putExtras(rate);
        return Robolectric.buildActivity(DomesticRatesResult.class, intent).setup();
    }

    @Test
    public void rowsFromEveryCourierSortedByCost() throws Exception {
        DomesticRatesResult activity = open("jne", "pos", "lion").get();
        ListView list = activity.findViewById(R.id.list);
        assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 6));
        int previous = 0;
        for (int i = 0; i < 6; i++) {
            DomesticRate rate = (DomesticRate) list.getAdapter().getItem(i);
            assertTrue(rate.getCost() >= previous);
            previous = rate.getCost();
        }
    }
}
