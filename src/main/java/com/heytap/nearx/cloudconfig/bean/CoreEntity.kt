/*
 * Holds one stored row as an integer id and twenty text columns. Every constructor argument has a
 * default, so a caller passes only the columns it read. Each property is set once at construction
 * from its matching argument.
 */
package com.heytap.nearx.cloudconfig.bean

/**
 * One row of a database config: columns data1..data20 as text, a missing (NULL) column read as "".
 */
class CoreEntity(
    val id: Int = 0,
    data1: String? = null,
    data2: String? = null,
    data3: String? = null,
    data4: String? = null,
    data5: String? = null,
    data6: String? = null,
    data7: String? = null,
    data8: String? = null,
    data9: String? = null,
    data10: String? = null,
    data11: String? = null,
    data12: String? = null,
    data13: String? = null,
    data14: String? = null,
    data15: String? = null,
    data16: String? = null,
    data17: String? = null,
    data18: String? = null,
    data19: String? = null,
    data20: String? = null
) {
    /**
     * Inside the initializer the name refers to the nullable constructor parameter, not this
     * property, so orEmpty maps it and the stored property is non-null: CoreEntity(data1 =
     * null).data1 is the empty string, and columns 2 to 20 follow the same rule.
     */
    val data1: String = data1.orEmpty()
    val data2: String = data2.orEmpty()
    val data3: String = data3.orEmpty()
    val data4: String = data4.orEmpty()
    val data5: String = data5.orEmpty()
    val data6: String = data6.orEmpty()
    val data7: String = data7.orEmpty()
    val data8: String = data8.orEmpty()
    val data9: String = data9.orEmpty()
    val data10: String = data10.orEmpty()
    val data11: String = data11.orEmpty()
    val data12: String = data12.orEmpty()
    val data13: String = data13.orEmpty()
    val data14: String = data14.orEmpty()
    val data15: String = data15.orEmpty()
    val data16: String = data16.orEmpty()
    val data17: String = data17.orEmpty()
    val data18: String = data18.orEmpty()
    val data19: String = data19.orEmpty()
    val data20: String = data20.orEmpty()
}
