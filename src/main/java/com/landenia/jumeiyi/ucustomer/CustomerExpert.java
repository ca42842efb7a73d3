package com.landenia.jumeiyi.ucustomer;

import com.landenia.jumeiyi.doctors.DoctorExpert;

/**
 * 客户菜单里的“选择专家”，与 DoctorExpert 是同一个页面
 */
public class CustomerExpert extends DoctorExpert {
}
