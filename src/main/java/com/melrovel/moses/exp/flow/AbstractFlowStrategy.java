/*
 * Base for flow strategies, sharing one static MD5 hash function among all subclasses.
 */
package com.melrovel.moses.exp.flow;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

public abstract class AbstractFlowStrategy implements FlowStrategy {

    protected static HashFunction hf = Hashing.md5();
}
