package com.ellefen.xmlconverter.adapter.sef;

/**
 * This interface describes a leaf within a particular format.
 *
*/
 interface Leaf
 {
     // return the unique identifier for this leaf in its group.
     String getName();
 }
