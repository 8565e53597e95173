/*
 * An empty public class with no fields or methods.
 */
package com.ellefen.xmlconverter.adapter.simple;

public  class Soup
{
}
