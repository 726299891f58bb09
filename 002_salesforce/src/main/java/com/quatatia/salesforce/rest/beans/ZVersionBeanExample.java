/*
 * Builds two fixed sample version beans in a static initializer and exposes them one by one and
 * together in a two-element collection. Both belong to "Test Project A" and are unreleased. Their
 * dates come from parsing fixed strings, and a parse failure only prints a stack trace, so the
 * beans are still created and published.
 */
package com.quatatia.salesforce.rest.beans;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Locale;

public class ZVersionBeanExample {

    public static final ZVersionBean EXAMPLE;
    public static final ZVersionBean EXAMPLE_2;
    public static final Collection<ZVersionBean> EXAMPLES;

    static {
        EXAMPLE = new ZVersionBean();
        EXAMPLE.setId("10000");
        EXAMPLE.setName("Version A");
        EXAMPLE.setDescription("an older version of the product");
        EXAMPLE.setProject("Test Project A");
        EXAMPLE.setReleased(false);
        try {
            // The pattern reads the day name, month name, day, time, zone abbreviation and year;
            // Locale.ENGLISH lets the English day and month names parse whatever the default
            // locale is.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.ENGLISH);
            EXAMPLE.setReleaseDate(formatter.parse("Thu Sep 19 00:00:00 PET 2013"));
            // If the release-date parse above throws, this line is skipped too, leaving both dates
            // unset on the bean.
            EXAMPLE.setStartDate(formatter.parse("Thu Sep 18 00:00:00 PET 2013"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        EXAMPLE_2 = new ZVersionBean();
        EXAMPLE_2.setId("10001");
        EXAMPLE_2.setName("Version B");
        EXAMPLE_2.setDescription("a newest version of the product");
        EXAMPLE_2.setProject("Test Project A");
        EXAMPLE_2.setReleased(false);
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.ENGLISH);
            EXAMPLE_2.setReleaseDate(formatter.parse("Thu Sep 20 00:00:00 PET 2013"));
            EXAMPLE_2.setStartDate(formatter.parse("Thu Sep 19 00:00:00 PET 2013"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Iteration order follows insertion, so EXAMPLE comes before EXAMPLE_2.
        EXAMPLES = Lists.newLinkedList();
        EXAMPLES.add(EXAMPLE);
        EXAMPLES.add(EXAMPLE_2);
    }

}
