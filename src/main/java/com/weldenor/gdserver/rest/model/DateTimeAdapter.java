/*
 * JAXB adapter that turns dates into text and back, using year-month-day hour:minute:second in the
 * default time zone. Null passes through as null both ways.
 */
package com.weldenor.gdserver.rest.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DateTimeAdapter extends XmlAdapter<String, Date> {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Override
    public Date unmarshal(String value) throws Exception {
        // A new SimpleDateFormat is made on each call because one instance is not safe to share
        // across threads. Text that doesn't match the pattern makes parse throw.
        return value == null ? null : new SimpleDateFormat(FORMAT).parse(value);
    }

    @Override
    public String marshal(Date value) throws Exception {
        return value == null ? null : new SimpleDateFormat(FORMAT).format(value);
    }

}
