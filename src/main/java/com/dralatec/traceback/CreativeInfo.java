/*
 * A public class that adds no members, so its superclass supplies all behavior.
 */
package com.dralatec.traceback;

import com.dralatec.traceback.i.dh;

public class CreativeInfo extends dh {

}
