package com.heytap.nearx.http.detector.config;

import com.heytap.nearx.cloudconfig.annotation.DataColumn;

/**
 * One row of the detector config: columns data1 to data3 hold the sample ratio (out of 100000),
 * the update period in milliseconds and the daily record cap. A column that does not parse keeps
 * the default below.
 */
public final class DetectorEntity {
    /**
     * A ratio of 500 stands for 500 in 100000, or 0.5%. The default 0 stands for none.
     */
    @DataColumn(index = 1)
    private int sampleRatio = 0;

    @DataColumn(index = 2)
    private int updatePeriod = 10000;

    @DataColumn(index = 3)
    private int maxRecordsNum = 1000;

    public int getSampleRatio() {
        return sampleRatio;
    }

    public int getUpdatePeriod() {
        return updatePeriod;
    }

    public int getMaxRecordsNum() {
        return maxRecordsNum;
    }
}
