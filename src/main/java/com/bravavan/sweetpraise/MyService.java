/*
 * Subclasses the push library's JCommonService without adding or overriding any behaviour.
 */
package com.bravavan.sweetpraise;

import cn.jpush.android.service.JCommonService;

public class MyService extends JCommonService {
}
