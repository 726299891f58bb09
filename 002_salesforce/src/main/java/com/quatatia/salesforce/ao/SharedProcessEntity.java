/*
 * Active Objects entity for table zsharedprocess, tracking one process per unique type code. It
 * stores event and state codes, total, current and incorrect counters, an active flag, start and
 * end times, a message, and a params string of unlimited length.
 */
package com.quatatia.salesforce.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("zsharedprocess")
public interface SharedProcessEntity extends Entity  {

    @NotNull
    @Unique
    int getType();
    void setType(int type);

    /**
     * A new row gets -1 for event and state and 0 for the counters unless these are set.
     */
    @Default("-1")
    int getEvent();
    void setEvent(int event);

    @Default("-1")
    int getState();
    void setState(int state);

    @Default("0")
    int getTotalNumber();
    void setTotalNumber(int totalNumber);

    @Default("0")
    int getCurrentNumber();
    void setCurrentNumber(int currentNumber);

    @Default("0")
    int getIncorrectNumber();
    void setIncorrectNumber(int incorrectNumber);

    @Default("0")
    boolean getActive();
    void setActive(boolean active);

    long getStartTime();
    void setStartTime(long startTime);

    Date getStartDate();
    void setStartDate(Date startDate);

    long getEndTime();
    void setEndTime(long endTime);

    String getMessage();
    void setMessage(String message);

    @StringLength(StringLength.UNLIMITED)
    String getParams();
    void setParams(String params);

}
