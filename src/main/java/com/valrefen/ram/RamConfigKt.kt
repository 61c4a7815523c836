package com.valrefen.ram
