package com.elrotro.key.bean;

/**
 * The user part of a SOAP certificate request (CaManager sends it as "userInfo"). Nothing reads
 * its members, so it holds none.
 */
public class UserInfo {
}
