/*
 * Checks the app's resources and its About screen under Robolectric. The first test uses
 * reflection to walk every nested class of R and checks that each field's id resolves to a
 * resource whose type name matches the class and whose entry name matches the field. The second
 * test opens About, reads its text, clicks help and inspects the intent it starts.
 */
package com.pelnevio.smartbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void everyFieldOfRResolvesToItsResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> type : R.class.getClasses()) {
			for (Field f : type.getFields()) {
				// getInt(null) works because R fields are static; the field name is the assertion
				// message.
				int id = f.getInt(null);
				assertEquals(f.getName(), type.getSimpleName(), res.getResourceTypeName(id));
				assertEquals(type.getSimpleName(), f.getName(), res.getResourceEntryName(id));
			}
		}
	}

	@Test
	public void aboutShowsNameAndVersionAndOpensHelp() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		String text = ((TextView) about.findViewById(R.id.txtAbout)).getText().toString();
		assertTrue(text, text.startsWith("SmartBar v1.0"));
		about.findViewById(R.id.btnHelp).performClick();
		// The help button is expected to start a view intent whose data ends with the help page
		// name.
		Intent it = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertTrue(it.getDataString().endsWith("help.htm"));
	}
}
